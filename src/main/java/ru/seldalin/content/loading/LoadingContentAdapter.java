/*
 * ListAdapter over a LoadingContentProvider that adds a loading row before the data, after it, or
 * both, while the provider loads at that end and the matching show flag is set. The renderer draws
 * data rows and the ViewCreator makes loading rows. Adapter positions shift by one whenever the
 * start row is shown. The adapter listens to its provider from construction on and passes onReady
 * and onInvalidated to every registered DataSetObserver. Observer removal is deferred through a
 * Handler on the constructing thread.
 */
package ru.seldalin.content.loading;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.HashSet;
import java.util.Set;

import ru.seldalin.content.AsyncAdapter;
import ru.seldalin.content.IncorrectOrderAdapter;
import ru.seldalin.content.MyContentListener;
import ru.seldalin.content.MyContentRenderer;

public class LoadingContentAdapter<ContentType> implements ListAdapter, MyContentListener, AsyncAdapter, IncorrectOrderAdapter {
    public static final String TAG = "LoadingContentAdapter";

    public static final int MESSAGE_REMOVE = 1300;
    public static final int MESSAGE_ADD = 1301;

    private final LoadingContentProvider<ContentType> provider;
    private final MyContentRenderer<ContentType> renderer;
    private final Context context;
    private final ViewCreator creator;

    /**
     * Each flag only has effect while the provider reports loading at that end; the start row is
     * off and the end row on by default.
     */
    private boolean showStartLoading = false;
    private boolean showEndLoading = true;

    private final Set<DataSetObserver> observers = new HashSet<DataSetObserver>(2);
    /**
     * Applies observer changes later on the constructing thread's Looper, outside any loop over
     * the observers.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ADD:
                    observers.add((DataSetObserver) msg.obj);
                    break;
                case MESSAGE_REMOVE:
                    observers.remove(msg.obj);
                    break;
                default:
                    break;
            }
        }
    };


    public LoadingContentAdapter(Context context, LoadingContentProvider<ContentType> provider, MyContentRenderer<ContentType> renderer, ViewCreator creator) {
        this.context = context;
        this.provider = provider;
        this.renderer = renderer;
        this.creator = creator;
        // From here on, the provider's onReady reaches the observers with no further setup.
        provider.addContentListener(this);
    }

    public boolean isShowEndLoading() {
        return showEndLoading;
    }

    public void setShowEndLoading(boolean showEndLoading) {
        this.showEndLoading = showEndLoading;
    }

    public boolean isShowStartLoading() {
        return showStartLoading;
    }

    public void setShowStartLoading(boolean showStartLoading) {
        this.showStartLoading = showStartLoading;
    }

    public LoadingContentProvider<ContentType> getProvider() {
        return provider;
    }

    public MyContentRenderer<ContentType> getRenderer() {
        return renderer;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        // a removal still posted for this observer would drop it again
        handler.removeMessages(MESSAGE_REMOVE, dataSetObserver);
        observers.add(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        // removal is posted so it never happens while observers are being iterated
        handler.obtainMessage(MESSAGE_REMOVE, dataSetObserver).sendToTarget();
    }

    @Override
    public int getCount() {
        // With 10 items and both ends loading and shown, the count is 12.
        int real = provider.getCount();
        if (provider.isStartLoading() && showStartLoading) real++;
        if (provider.isEndLoading() && showEndLoading) real++;
        return real;
    }

    @Override
    public ContentType getItem(int i) {
        // The loading rows have no item.
        int real = getRealPos(i);
        if (real == -1 || real == provider.getCount()) return null;
        return provider.get(real);
    }

    @Override
    public long getItemId(int i) {
        int real = getRealPos(i);
        // The start row gets id -1 and the end row gets -2.
        if (real == -1) return -1;
        if (real == provider.getCount()) return -2;
        return provider.getItemId(real);
    }

    public int getRealPos(int pos) {
        // With the start row shown, position 0 maps to -1 (that row) and position 3 to data item
        // 2; a result equal to the provider count is the end row.
        if (provider.isStartLoading() && showStartLoading) return pos - 1;
        return pos;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        int real = getRealPos(pos);
        if (real == -1) {//first element
            // Loading views are reused untouched, since getItemViewType gives each row kind its
            // own type and ListView only hands back a view of the same type.
            if (view == null) {
                view = createLoadingView();
            }
        } else if (real == provider.getCount()) {//last element
            if (view == null) {
                view = createLoadingView();
            }
        } else {
            view = renderer.getView(context, real, provider.get(real), view);
        }
        return view;
    }

    private View createLoadingView() {
        return creator.create();
    }

    @Override
    public int getItemViewType(int i) {
        int real = getRealPos(i);
        // Types must stay below getViewTypeCount, which is 3.
        if (real == -1) return 0;//first element
        if (real == provider.getCount()) return 1;//last element
        return 2;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public void onReady() {
        // onChanged makes each observing ListView re-read the count and the rows.
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    @Override
    public void onInvalidated() {
        for (DataSetObserver observer : observers) {
            observer.onInvalidated();
        }
    }

    @Override
    public void onBeforeRefresh() {
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    public void onDestroy() {
        if (provider != null) {
            // Closes the provider, so neither the adapter nor the provider should be used
            // afterwards.
            provider.close();
        }
    }

    @Override
    public boolean isReady() {
        return provider.initCompleted();
    }

    @Override
    public int getAdapterPos(int dataPos) {
        // Inverse of getRealPos: data item 2 maps to position 3 when the start row is shown.
        if (provider.isStartLoading() && showStartLoading) return dataPos + 1;
        return dataPos;
    }

    @Override
    public int getDataPos(int adapterPos) {
        return getRealPos(adapterPos);
    }
}
