/*
 * Gives a ViewFlow pager one PostBrowser page per post row, drawn from a cursor that getDescriptor
 * specifies by account, list type, parent id, filter and sort order. The constructor copies the
 * global reading settings into static TextSettings fields. Each bind then refreshes the WebView
 * scale and pager width there before calling setPostId. The pager reports page state changes: the
 * active page gets the fragment as its listeners and resumes, inactive pages pause and stop
 * network images, and detached pages drop their post. A PostBrowser calls back through onChange to
 * be bound again with a new position and total.
 */
package ru.qualatix.myreader.newimpl.post;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.taptwo.android.widget.ViewFlow;
import org.taptwo.android.widget.ViewFlowAdapter;
import org.taptwo.android.widget.ViewState;

import ru.qualatix.common.lists.AsyncCursorAdapter;
import ru.qualatix.common.lists.ContentDescriptor;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.model.AccountPreferences;
import ru.qualatix.myreader.model.NewsView;
import ru.qualatix.myreader.model.Post;
import ru.qualatix.myreader.newimpl.posts.PostsQueries;
import ru.qualatix.myreader.preferences.AccountPreferencesActivity;
import ru.qualatix.myreader.text.processing.TextSettings;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;
import ru.qualatix.widgets.OnlineMode;

public class ViewFlowPostAdater extends AsyncCursorAdapter implements ViewFlowAdapter, PostBrowser.ChangeListener {
    public static final String TAG = "ValraZo/PostAdapter";

    private final PostFragment fragment;


    private final ViewFlow view;

    public final long accountId;
    public final long parentId;
    public final PostListType type;
    public final ShowType showType;
    public final boolean sortDesc;
    public final boolean showAll;

    private final AccountPreferences accountPreferences;

    public ViewFlowPostAdater(ViewFlow view, FragmentActivity activity, PostFragment fragment, long accountId, long parentId, PostListType type, ShowType showType, boolean sortDesc, boolean showAll) {
        super(1000, activity, 0);
        this.fragment = fragment;
        this.view = view;
        this.accountId = accountId;
        this.parentId = parentId;
        this.type = type;
        this.showType = showType;
        this.sortDesc = sortDesc;
        this.showAll = showAll;
        // These preferences belong to this account and are handed to every PostBrowser that
        // newView creates.
        accountPreferences = AccountPreferencesActivity.getPreferences(accountId, activity);

        // TextSettings fields are static, so these values are shared by all browsers and are
        // overwritten whenever another adapter is constructed.
        TextSettings.ignoreFontSize = ValraZo.getSettings().isIgnoreFontSize();
        TextSettings.ignoreColors = ValraZo.getSettings().isIgnoreColors();
        TextSettings.ignoreFontFamily = ValraZo.getSettings().isIgnoreFontFamily();
        TextSettings.fitImages = ValraZo.getSettings().isFitImages();
        TextSettings.optimize = ValraZo.getSettings().isOptimizeForMobiles();
        TextSettings.justify = ValraZo.getSettings().isJustify();
        TextSettings.bold = ValraZo.getSettings().isBold();

        TextSettings.css = ValraZo.getSettings().getTheme().style;
        // Width starts at 0 and is set to the pager's real width in doBind before each post is
        // bound.
        TextSettings.webViewWidth = 0;

        // Swipe sensitivity becomes the pager's touch slop, the distance a finger must move before
        // a swipe begins.
        view.setTouchSlop(ValraZo.getSettings().getSwipeSensitivity());
    }

    /**
     * Builds an empty PostBrowser with the post_titlebar layout embedded as its title bar. The
     * post itself is only set later by bindView.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View title = View.inflate(context, R.layout.post_titlebar, null);

        PostBrowser b = new PostBrowser(context, fragment, this, accountPreferences);
        b.setOpenInBrowser(ValraZo.getSettings().isOpenLinksInBrowser());
        b.setVolumeScroll(ValraZo.getSettings().isVolumeScroll());
        b.setVolumeScrollValue(ValraZo.getSettings().getVolumeScrollValue());
        b.setZoom(ValraZo.getSettings().isEnablePinchToZoom(), ValraZo.getSettings().isShowZoomButtons());

        b.wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        b.setPluginState(ValraZo.getSettings().getPluginState());

        // The background colour comes from the theme attribute viewBackgroundColor and falls back
        // to transparent. The typed array is recycled right after the read.
        final TypedArray styledAttributes = mContext.getTheme().obtainStyledAttributes(new int[]
                {
                        R.attr.viewBackgroundColor,
                });

        b.wv.setBackgroundColor(styledAttributes.getColor(0, Color.TRANSPARENT));
        styledAttributes.recycle();

        b.wv.getSettings().setDefaultFontSize(ValraZo.getSettings().getFontSize());
        b.wv.getSettings().setJavaScriptEnabled(true);

        b.setEmbeddedTitleBar(title);

        return b;
    }

    public void bindView(View view, Context context, Cursor cursor) {
        // Column 0 of the query projection is read as the post id.
        final long postId = cursor.getLong(0);
        PostBrowser b = (PostBrowser) view;
        doBind(postId, cursor.getPosition(), cursor.getCount(), b);
    }

    /**
     * Shared by bindView and onChange. The static scale and width are written before setPostId
     * runs, so they reflect this browser and the pager's current size.
     */
    private void doBind(long postId, int pos, int total, PostBrowser b) {
        TextSettings.webViewScale = b.wv.getScale();
        TextSettings.webViewWidth = ViewFlowPostAdater.this.view.getWidth();

        b.setPostId(postId, pos, total);
    }

    public void onChangeViewState(View view, ViewState state) {
        Log.d("ViewFlowPostAdapter", "onChangeViewState " + state + "; " + view);
        final PostBrowser b = (PostBrowser) view;
        switch (state) {
            case ACTIVE:
                fragment.read(true, false);
                try {
                    b.setListener(fragment);
                    b.setMenuListener(fragment);
                    b.setActive(true);
                    b.onResume();
                    b.setMode(ValraZo.getSettings().getMode());
                    // A MOBILIZED post whose contentStatus is not 1 is fetched with loadWeb.
                    // Otherwise images are unblocked again, or below Android 2.2 the page is
                    // reloaded. An exception here, for example from a null post, is swallowed and
                    // skips the remaining steps.
                    if (b.getViewToOpen() == NewsView.MOBILIZED && b.getPost().contentStatus != 1) {
                        b.loadWeb();
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                            b.reload();
                        } else {
                            b.wv.getSettings().setBlockNetworkImage(false);
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }

                // This still runs when the block above threw, but only if a post is set.
                if (b.getPost() != null) {
                    fragment.onPostLoaded(b.getPost());
                }
                break;
            case INACTIVE:
                // Inactive pages keep their content. Below Android 2.2 they switch to offline
                // mode; on later versions they block network images, which ACTIVE unblocks.
                b.setMenuListener(null);
                b.setActive(false);
                b.onPause();
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                        b.setMode(OnlineMode.OFFLINE);
                    } else {
                        b.wv.getSettings().setBlockNetworkImage(true);
                    }
                } catch (Exception e) {
                    // ignore
                }
                break;
            case DETACHED:
                // Detaching stops any load in progress, drops the post and clears the WebView.
                b.setMenuListener(null);
                b.setActive(false);
                b.wv.stopLoading();
                b.setPost(null);
                b.clearView();
                break;
        }
    }

    public boolean isClosed() {
        // Closed also covers the case where no cursor has been delivered yet.
        return mCursor == null || mCursor.isClosed();
    }

    /**
     * Called by a PostBrowser to bind its current post id again with the given position and total.
     */
    public void onChange(PostBrowser b, int pos, int total) {
        doBind(b.getPostId(), pos, total, b);
    }

    protected ContentDescriptor getDescriptor() {
        String selection = selection(showType, showAll);
        return new ContentDescriptor(Uri.parse("content://ru.qualatix.myreader.db/post_items/" + accountId + "/" + type.name() + "/" + parentId), Uri.parse("content://ru.qualatix.myreader.db/post_items"), PostsQueries.PostSimpleQuery.PROJECTION, selection, null, sortDesc ? "published desc" : "published asc");
    }

    /**
     * The post list's filter, also used by PostsFragment so that both list the same posts. A null
     * selection means no filter, so NORMAL with showAll lists every post; the other types keep
     * only rows whose saved flag is non-zero.
     */
    public static String selection(ShowType showType, boolean showAll) {
        String selection = null;
        switch (showType) {
            case NORMAL:
                if (!showAll) {
                    selection = "read_status_save = 0";
                }
                break;
            case STARRED:
                selection = "starred_status_save != 0";
                break;
            case SHARED:
                selection = "shared_status_save != 0";
                break;
            case LIKED:
                selection = "liked_status_save != 0";
        }
        return selection;
    }

    /**
     * Loads a post by id in the background, then hands the result, possibly null, to the browser.
     */
    private class LoadInfoTask extends AsTask<Long, Void, Post> {
        private final PostBrowser b;

        public LoadInfoTask(PostBrowser b, int priority) {
            // The priority is passed to the default executor together with the task.
            super(TaskExecutor.DEFAULT_EXECUTOR, priority);
            this.b = b;
        }

        protected Post doInBackground(Long... longs) {
            // longs[0] is the post id. The result can be null, and it is passed on unchanged.
            return ValraZo.getReadDao().getPost(longs[0]);
        }

        @Override
        protected String getLabel() {
            return "ViewFlowPostAdater/LoadInfoTask";
        }

        protected void onPostExecute(Post post) {
            super.onPostExecute(post);
            b.setPost(post);

        }
    }
}
