/*
 * Fragment that shows provider data in a ListView which always holds the same inner facade
 * adapter, so the real LoadingContentAdapter can be swapped while the ListView's observers carry
 * over. On each onReady it picks the list, an empty view or a loading hint from the provider's
 * state. onScroll tracks whether the list sits at its top or bottom and asks the provider for more
 * data near the end. The provider is activated on resume and deactivated on pause. onCreateView
 * must run before setAdapter.
 */
package ru.seldalin.content.loading;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import ru.seldalin.content.MyContentListener;
import ru.logs.Logs;

public class LoadingListFragment<ContentType> extends Fragment
        implements AdapterView.OnItemClickListener, MyContentListener, AbsListView.OnScrollListener {
    public static final boolean DEBUG = true;
    public static final String TAG = "LoadingList";
    private ListView listView;
    private View empty;
    private View hint;
    /**
     * Whether the top edge of the first row and the bottom edge of the last row are in view;
     * updated in onScroll.
     */
    private boolean top;
    private boolean bottom;
    private AdapterFacade facade;
    private LoadingContentAdapter<ContentType> adapter;
    private boolean autoLoad = true;

    /**
     * Layout inflated in onCreateView; it needs views with ids android.R.id.list and
     * android.R.id.empty, while android.R.id.hint may be absent.
     */
    private final int layout;

    public LoadingListFragment(int layout) {
        this.layout = layout;
    }

    public boolean isTop() {
        return top;
    }

    private void setTop(boolean top) {
        // Only a change counts. A change to true replays an idle scroll state through
        // onScrollStateChanged, which does nothing here unless a subclass overrides it. That call
        // runs before the field is updated, so isTop still returns the old value inside it.
        if (this.top != top) {
            if (top) {
                onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
            this.top = top;
        }
    }

    public boolean isBottom() {
        return bottom;
    }

    private void setBottom(boolean bottom) {
        if (this.bottom != bottom) {
            if (bottom) {
                onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
            this.bottom = bottom;
        }
    }

    public boolean isAutoLoad() {
        return autoLoad;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public LoadingContentAdapter<ContentType> getAdapter() {
        return adapter;
    }

    public final View getHint() {
        return hint;
    }

    public final View getEmpty() {
        return empty;
    }

    public final ListView getListView() {
        return listView;
    }

    public void setAdapter(LoadingContentAdapter<ContentType> adapter) {
        // The old adapter is detached first: this fragment stops listening, its provider is
        // closed, and every observer the facade recorded is unregistered from it.
        if (this.adapter != null) {
            this.adapter.getProvider().removeContentListener(this);
            this.adapter.onDestroy();
            for (DataSetObserver observer : facade.observers) {
                this.adapter.unregisterDataSetObserver(observer);
            }
        }
        this.adapter = adapter;
        // Must follow the assignment, because it reads the adapter field to re-register the
        // recorded observers on the new adapter.
        facade.updateObservers();
        // Setting the same facade again makes the ListView re-read everything from the new
        // adapter.
        listView.setAdapter(facade);
        if (this.adapter != null) {
            this.adapter.getProvider().addContentListener(this);
        }
        updateLoadStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout, null);
        listView = (ListView) view.findViewById(android.R.id.list);
        empty = view.findViewById(android.R.id.empty);
        hint = view.findViewById(android.R.id.hint);
        facade = new AdapterFacade();
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(facade);
        // With no adapter yet, this shows the hint and hides the list and the empty view.
        updateLoadStatus();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null && adapter.getProvider() != null) {
            if (DEBUG) Logs.d(TAG, "deactivate()");
            adapter.getProvider().deactivate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null && adapter.getProvider() != null) {
            if (DEBUG) Logs.d(TAG, "activate()");
            adapter.getProvider().activate();
        }
    }

    private void updateLoadStatus() {
        // The loading state covers no adapter, an unfinished first load, or zero items while
        // either end is still loading, since && binds before ||. For example, init done with 0
        // items and nothing loading gives the empty view, and 5 items give the list.
        if (adapter == null || !adapter.getProvider().initCompleted()
                || adapter.getProvider().getCount() == 0 && adapter.getProvider().isStartLoading()
                || adapter.getProvider().getCount() == 0 && adapter.getProvider().isEndLoading()) {
            if (DEBUG) Logs.d(TAG, "updateLoadStatus loading");
            empty.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            if (hint != null) hint.setVisibility(View.VISIBLE);
        } else if (adapter.getProvider().getCount() == 0) {
            if (DEBUG) Logs.d(TAG, "updateLoadStatus empty");
            empty.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            if (hint != null) hint.setVisibility(View.GONE);
        } else {
            if (DEBUG) Logs.d(TAG, "updateLoadStatus normal");
            empty.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if (hint != null) hint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onReady() {
        updateLoadStatus();
    }

    @Override
    public void onInvalidated() {

    }

    @Override
    public void onBeforeRefresh() {
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (getAdapter() == null || getAdapter().getProvider() == null) return;
        // An empty adapter is first marked both top and bottom; the checks below then set both
        // flags again.
        if (getAdapter().getCount() == 0) {
            setTop(true);
            setBottom(true);
        }
        final int lastPos = listView.getLastVisiblePosition();
        // Bottom holds only when the last adapter row, loading rows included, is visible and its
        // lower edge lies within the list's height; no child view also counts as bottom.
        if (lastPos == (getAdapter().getCount() - 1)) {
            final View lastChild = listView.getChildAt(listView.getChildCount() - 1);
            if (lastChild == null) {
                setBottom(true);
            } else {
                setBottom(lastChild.getBottom() <= listView.getHeight());
            }
        } else {
            setBottom(false);
        }
        final int firstPos = listView.getFirstVisiblePosition();
        // Top holds when position 0 is visible and its top edge is not above the list, or when
        // there is no child view.
        if (firstPos == 0) {
            final View firstChild = listView.getChildAt(0);
            if (firstChild == null) {
                setTop(true);
            } else {
                setTop(firstChild.getTop() < 0 ? false : true);
            }
        } else {
            setTop(false);
        }
        // Asks for more only when no load is running, the end is not reached, both this fragment
        // and the provider allow auto-load, rows are laid out and at most five rows remain unseen.
        // For example, 30 rows with 6 visible from 20 reach 26 >= 25 and load.
        if (autoLoad && !getAdapter().getProvider().isEndLoading() && !getAdapter().getProvider().isEndReached()
                && getAdapter().getProvider().isEndAutoLoad() && visibleItemCount > 0
                && (firstVisibleItem + visibleItemCount) >= (getAdapter().getCount() - 5)) {
            if (DEBUG) Logs.d(TAG, "provider.loadEnd() from LoadingListFragment");
            getAdapter().getProvider().loadEnd();
        }
    }

    /**
     * The stable adapter the ListView holds. Each call goes to the current inner adapter, with
     * empty defaults when there is none, and the observers the ListView registers are recorded so
     * setAdapter can move them to a new inner adapter.
     */
    private class AdapterFacade extends BaseAdapter implements ListAdapter {
        private final Set<DataSetObserver> observers = new HashSet<DataSetObserver>();

        @Override
        public boolean areAllItemsEnabled() {
            return adapter != null && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int i) {
            return adapter != null && adapter.isEnabled(i);
        }


        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            // Recorded even with no inner adapter, so a later setAdapter can attach it.
            observers.add(dataSetObserver);
            if (adapter != null) {
                adapter.registerDataSetObserver(dataSetObserver);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            observers.remove(dataSetObserver);
            if (adapter != null) {
                adapter.unregisterDataSetObserver(dataSetObserver);
            }
        }

        @Override
        public int getCount() {
            return adapter != null ? adapter.getCount() : 0;
        }

        @Override
        public Object getItem(int i) {
            return adapter == null ? null : adapter.getItem(i);
        }

        @Override
        public long getItemId(int i) {
            return adapter == null ? 0 : adapter.getItemId(i);
        }

        @Override
        public boolean hasStableIds() {
            return adapter == null || adapter.hasStableIds();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return adapter == null ? null : adapter.getView(i, view, viewGroup);
        }

        @Override
        public int getItemViewType(int i) {
            return adapter == null ? 0 : adapter.getItemViewType(i);
        }

        @Override
        public int getViewTypeCount() {
            // Fixed at the three row types of LoadingContentAdapter, whatever inner adapter is
            // current.
            return 3;
        }

        @Override
        public boolean isEmpty() {
            return adapter == null || adapter.isEmpty();
        }

        private void updateObservers() {
            if (adapter == null) return;
            for (DataSetObserver observer : observers) {
                adapter.registerDataSetObserver(observer);
            }
        }

        public void notifyObservers() {
            // Fires onChanged on the recorded observers directly, without going through the inner
            // adapter.
            for (DataSetObserver observer : observers) {
                observer.onChanged();
            }
        }
    }
}
