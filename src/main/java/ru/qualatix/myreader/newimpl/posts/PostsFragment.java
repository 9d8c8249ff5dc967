package ru.qualatix.myreader.newimpl.posts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Date;

import ru.qualatix.android.imagedownloader.ImageDownloader;
import ru.qualatix.common.DateTools;
import ru.qualatix.common.RegistrationTools;
import ru.qualatix.common.lists.AsyncListFragment;
import ru.qualatix.common.lists.ContentDescriptor;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.global.Global;
import ru.qualatix.myreader.newimpl.post.ViewFlowPostAdater;
import ru.qualatix.myreader.newimpl.Styles;

/**
 * The posts of one feed or category, in the same rows and order as the post pager
 * (ViewFlowPostAdater), so a list position is also a pager position. The filter and the order come
 * from Global and are followed when they change.
 */
public class PostsFragment extends AsyncListFragment {

    /**
     * The pager uses loader 1000 on the same activity.
     */
    private static final int LOADER_ID = 1001;

    /**
     * Implemented by the host activity.
     */
    public interface PostListListener {
        void onPostClick(long accountId, long parentId, PostListType type, int position, Long postId);

        /**
         * A load found no posts.
         */
        void onEmpty();
    }

    private PostListListener listener;
    private long accountId;
    private long parentId;
    private PostListType type = PostListType.CAT;
    /**
     * Open the post at once when the first load arrives; set by "onePost".
     */
    private boolean onePost;
    /**
     * Set when re-created from saved state: the first initFromArgs then repeats the launch
     * arguments, whose single post was opened already.
     */
    private boolean restored;

    private ViewGroup root;
    private AdView adView;
    private Handler h = new Handler();
    private final ImageDownloader thumbs = new ImageDownloader(DiskCacheProvider.getInstance());

    public PostsFragment() {
        super(R.layout.posts_fragment, LOADER_ID);
    }

    /**
     * Keys: accountId, parentId, type (a PostListType name) and the optional onePost. Loads the
     * list.
     */
    public void initFromArgs(Bundle args) {
        accountId = args.getLong("accountId");
        parentId = args.getLong("parentId");
        type = PostListType.valueOf(args.getString("type"));
        onePost = args.getBoolean("onePost") && !restored;
        restored = false;
        reload();
    }

    private BroadcastReceiver viewChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getActivity().isFinishing())
                return;
            reload();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (PostListListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restored = savedInstanceState != null;
        getActivity().registerReceiver(viewChangeReceiver, new IntentFilter(Global.VIEW_CHANGE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(viewChangeReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        getList().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getList().setFastScrollEnabled(ValraZo.getSettings().isFastScroll());
        return root;
    }

    @Override
    protected ContentDescriptor getDescriptor() {
        // Same uri, selection and order as ViewFlowPostAdater.getDescriptor(). The observed uri is
        // full_post_items, which is also notified for a single post, so read marks show at once.
        String selection = ViewFlowPostAdater.selection(Global.getType(), Global.isShowAll());
        return new ContentDescriptor(Uri.parse("content://ru.qualatix.myreader.db/post_items/" + accountId + "/" + type.name() + "/" + parentId), Uri.parse("content://ru.qualatix.myreader.db/full_post_items"), PostsQueries.PostListQuery.PROJECTION, selection, null, Global.isSortDesc() ? "published desc" : "published asc");
    }

    @Override
    protected void onCursorReady(Cursor c) {
        super.onCursorReady(c);
        // null means the loader was reset, not that the list is empty. Posted, because the host may
        // switch panes, and fragment transactions are refused inside onLoadFinished.
        if (c != null) {
            final boolean empty = c.getCount() == 0;
            h.post(new Runnable() {
                public void run() {
                    if (empty) {
                        listener.onEmpty();
                    } else if (onePost) {
                        onePost = false;
                        listener.onPostClick(accountId, parentId, type, 0, getAdapter().getItemId(0));
                    }
                }
            });
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        listener.onPostClick(accountId, parentId, type, position, id);
    }

    @Override
    protected int getRowLayout(FragmentActivity ctx) {
        return R.layout.posts_row;
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        TextView title = (TextView) view.findViewById(R.id.list_title);
        TextView info = (TextView) view.findViewById(R.id.list_info);
        String text = cursor.getString(PostsQueries.PostListQuery.TITLE);
        title.setText(text != null ? Html.fromHtml(text) : "");
        title.setTextSize(ValraZo.getSettings().getPostListFontSize());
        Styles.READ_UNREAD_POST.applyStyle(context, title,
                cursor.getInt(PostsQueries.PostListQuery.STATUS) == 0 ? R.style.ListRowUnread : R.style.ListRowRead);
        String date = DateTools.fullFormatDate(new Date(cursor.getLong(PostsQueries.PostListQuery.PUBLISHED)),
                context, R.string.today);
        String feed = cursor.getString(PostsQueries.PostListQuery.FEED_TITLE);
        info.setText(feed != null ? feed + ", " + date : date);
        thumbs.download(cursor.getString(PostsQueries.PostListQuery.IMAGE),
                cursor.getLong(PostsQueries.PostListQuery._ID), (ImageView) view.findViewById(R.id.list_thumb));
    }

    /**
     * Shows a banner under the list (tablet, free version). It is created on first use and then
     * only shown and hidden, as in PostFragment.
     */
    public void addTabletAd() {
        h.post(addAd);
    }

    public void removeTabletAd() {
        h.post(removeAd);
    }

    private Runnable addAd = new Runnable() {
        public void run() {
            if (adView == null && root != null && getActivity() != null) {
                adView = RegistrationTools.addAdView(getActivity(), root, null, AdSize.IAB_BANNER);
            }
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
            }
        }
    };

    private Runnable removeAd = new Runnable() {
        public void run() {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    };
}
