/*
 * Serves read-only cursors for four URI routes: root feed items per account, child feed items per
 * account and category, posts per account filtered by feed or category, and widget posts. getType
 * and query both dispatch on the static sUriMatcher. The first three routes build a
 * SelectionBuilder over the database from ValraZo.getDb(), while widget posts come from ValraZo's
 * read DAO. insert, update and delete always throw. onCreate registers broadcast receivers that
 * turn app broadcasts into ContentResolver change notifications and widget refreshes, so observers
 * of these URIs can requery.
 */
package ru.qualatix.myreader.content;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;

import ru.qualatix.common.UiUtils;
import ru.qualatix.db.SelectionBuilder;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.widgets.Preferences;
import ru.qualatix.myreader.widgets.honeycomb.PostsHoneycombWidget;

public class ContentProvider extends android.content.ContentProvider {
	private static final String TAG = "ScheduleProvider";
	/**
	 * Evaluated once when the class loads, so changing the log level later does not affect query
	 * logging until the process restarts.
	 */
	private static final boolean LOGV = Log.isLoggable(TAG, Log.VERBOSE);
	/**
	 * Uri authority for {@link ContentProvider}.
	 */
	public static final String CONTENT_AUTHORITY = "ru.qualatix.myreader.db";

	/**
	 * Base URI. (content://ru.qualatix.myreader.db)
	 */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	/**
	 * Path component for "feed_items"-type resources..
	 */
	private static final String PATH_FEEDS = "feed_items";

	/**
	 * Path component for "post_items"-type resources..
	 */
	private static final String PATH_POSTS = "post_items";

    private static final String PATH_WIDGET_POSTS = "wpost_items";
    	/**
	 * UriMatcher used to match against incoming requests.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();

	/**
	 * MIME type for lists of feeds.
	 */
	public static final String FEED_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
		+ "/vnd.valrazo.feed";
  	/**
	 * MIME type for lists of widget posts.
	 */
	public static final String WPOST_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
		+ "/vnd.valrazo.wpost";

	/**
	 * MIME type for lists of posts.
	 */
	public static final String POST_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
		+ "/vnd.valrazo.post";



    /**
	 * URI ID for route: /feed_items/{account}
	 */
	private static final int FEED_ROOT_ITEMS = 100;

	/**
	 * URI ID for route: /feed_items/{account}/{cat}
	 */
	private static final int FEED_ITEMS = 101;

	/**
	 * URI ID for route: /post_items/{account}/{type}/{id}
	 */
	private static final int POST_ITEMS = 200;

    /**
	 * URI ID for route: /wpost_items/{widget}
	 */
	private static final int WPOST_ITEMS = 300;

    /**
	 * Build and return a {@link android.content.UriMatcher} that
	 * catches all {@link android.net.Uri} variations supported by
	 * this {@link ContentProvider}.
	 */
	private static UriMatcher buildUriMatcher() {
		// NO_MATCH makes match() return -1 for any URI outside the four patterns, and getType and
		// query send that to their default branch.
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = CONTENT_AUTHORITY;

		// Each '*' matches exactly one path segment, so /feed_items/3 hits FEED_ROOT_ITEMS and
		// /feed_items/3/12 hits FEED_ITEMS; the segment count alone separates the two feed routes.
		matcher.addURI(authority, PATH_FEEDS + "/*", FEED_ROOT_ITEMS);
		matcher.addURI(authority, PATH_FEEDS + "/*/*", FEED_ITEMS);
		// Posts need exactly three segments after the path, e.g. /post_items/3/CAT/0, which query
		// reads as account, type and id.
		matcher.addURI(authority, PATH_POSTS + "/*/*/*", POST_ITEMS);
		// The widget id segment is matched but query never reads it; it gives each widget its own
		// notification URI in notifyDatabaseModification.
		matcher.addURI(authority, PATH_WIDGET_POSTS + "/*", WPOST_ITEMS);
		return matcher;
	}

	/** {@inheritDoc} */
	@Override
	public String getType(Uri uri) {
		final int match = sUriMatcher.match(uri);
		switch (match) {
			case FEED_ITEMS: {
				return FEED_CONTENT_TYPE;
			}
			// Root and child feed routes share one MIME type.
			case FEED_ROOT_ITEMS: {
				return FEED_CONTENT_TYPE;
			}
			case POST_ITEMS: {
				return POST_CONTENT_TYPE;
			}
			case WPOST_ITEMS: {
				return WPOST_CONTENT_TYPE;
			}
			// Any unmatched URI is rejected, including the bare /feed_items and /full_post_items
			// paths that the receivers notify.
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreate() {

        // Notifies feed list observers when counts are recalculated or the cache is cleared
        BroadcastReceiver widgetChanger = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // CalcEnd and ClearCache both end here. Notifying the bare /feed_items URI reaches
                // observers registered on it, and observers of deeper feed URIs that registered
                // with notifyForDescendants.
                ContentResolver resolver = getContext().getContentResolver();
                Uri uri = Uri.parse("content://" + CONTENT_AUTHORITY + "/feed_items");
                resolver.notifyChange(uri, null);
            }
        };

        getContext().registerReceiver(widgetChanger, new IntentFilter("ru.qualatix.myreader.services.CalcEnd"));
        getContext().registerReceiver(widgetChanger, new IntentFilter("ru.qualatix.myreader.ClearCache"));

        // Registered for PostListChange and ClearCache, so a ClearCache broadcast runs both this
        // receiver and widgetChanger.
        BroadcastReceiver postListChange = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ContentResolver resolver = getContext().getContentResolver();
                Uri uri = Uri.parse("content://" + CONTENT_AUTHORITY + "/post_items");
                resolver.notifyChange(uri, null);
                Log.d("ValraZo/ContentProvider", "notify post_items");
                // full_post_items is not a matcher route; it serves only as a change key for
                // observers of full post content.
                uri = Uri.parse("content://" + CONTENT_AUTHORITY + "/full_post_items");
                resolver.notifyChange(uri, null);
                Log.d("ValraZo/ContentProvider", "notify full_post_items");

                // Widget URIs live under wpost_items, not under post_items, so the notifications
                // above do not reach them and widgets are refreshed separately.
                ContentProvider.notifyAllWidgetsModification(context);
            }
        };

        // A single-post change touches only the full post URI; list and widget observers are not
        // notified.
        BroadcastReceiver postChange = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ContentResolver resolver = getContext().getContentResolver();
                Uri uri = Uri.parse("content://" + CONTENT_AUTHORITY + "/full_post_items");
                resolver.notifyChange(uri, null);
                Log.d("ValraZo/ContentProvider", "notify full_post_items");
            }
        };

        getContext().registerReceiver(postChange, new IntentFilter("ru.qualatix.myreader.OnePostChange"));

        getContext().registerReceiver(postListChange, new IntentFilter("ru.qualatix.myreader.PostListChange"));
        getContext().registerReceiver(postListChange, new IntentFilter("ru.qualatix.myreader.ClearCache"));
        // No database is opened here. Queries fetch it through ValraZo when they run.
        return true;
	}

	/** {@inheritDoc} */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (LOGV) Log.v(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
		final int match = sUriMatcher.match(uri);
        SelectionBuilder builder;
		switch (match) {
			case FEED_ROOT_ITEMS: {
                builder = new SelectionBuilder();
                builder.table("root_feed_item");
                // getPathSegments() includes the leading path, so index 1 is the account:
                // /feed_items/3 gives [feed_items, 3]. The caller's selection is applied in
                // addition to this account filter.
                builder.where("account_id = ?", uri.getPathSegments().get(1));
                builder.where(selection, selectionArgs);
                return builder.query(ValraZo.getDb(), projection, sortOrder);
			}
			case FEED_ITEMS: {
                builder = new SelectionBuilder();
                builder.table("feed_item");
                // For example, /feed_items/3/12 binds account 3 and category 12.
                builder.where("account_id = ? and cat_id = ?", uri.getPathSegments().get(1), uri.getPathSegments().get(2));
                builder.where(selection, selectionArgs);
                return builder.query(ValraZo.getDb(), projection, sortOrder);
			}
			case POST_ITEMS: {
                builder = new SelectionBuilder();
                builder.table("post_item");
                builder.where("account_id = ?" , uri.getPathSegments().get(1));
                // Type CAT with id 0 adds no filter and yields every post of the account. Any
                // other CAT id matches posts whose feed is in that category or that post_cat links
                // to it, so /post_items/3/CAT/5 binds 5 twice, once per subquery. Any type other
                // than CAT treats the id as a feed id.
                if ("CAT".equals(uri.getPathSegments().get(2))) {
                    if (!"0".equals(uri.getPathSegments().get(3))) {
                        builder
                                .where("feed_id in (select feed_id from feed_cat where cat_id = ?) or _id in (select post_id from post_cat where cat_id = ?)", uri.getPathSegments().get(3), uri.getPathSegments().get(3));
                    }
                } else {
                    builder.where("feed_id = ?", uri.getPathSegments().get(3));
                }
                builder.where(selection, selectionArgs);
                return builder.query(ValraZo.getDb(), projection, sortOrder);
			}
            case WPOST_ITEMS: {
                // This route reads its parameters from selection, not from the URI. Selection
                // holds four ';'-separated fields: fields 0 and 1 parse as longs, field 2 is a
                // boolean that is negated before the call, and field 3 is a PostListType constant
                // name. Projection, selectionArgs and sortOrder are ignored. A non-numeric long
                // field or an unknown type name throws.
                String[] sel = selection.split(";");
                Log.d(TAG, "DataProvider.sel=" + Arrays.toString(sel));
                // The last argument is an extra SQL column fragment. It divides published, stored
                // in milliseconds, by 1000 and formats it in local time as hours:minutes,
                // day/month.
                return ValraZo.getReadDao().fetchPosts(PostListType.valueOf(sel[3]), Long.valueOf(sel[0]), Long.valueOf(sel[1]),  !Boolean.parseBoolean(sel[2]), true, false, false, ShowType.NORMAL, null, " , strftime(\"%H:%M, %d/%m\", p.published/1000, 'unixepoch', 'localtime') ");
            }
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("insert");
	}

	/** {@inheritDoc} */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("insert");
	}

	/** {@inheritDoc} */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("insert");
	}

    public enum DataProviderColumns { _id, title, summary, published, status, feed_title}

    /**
     * Base URI for widget posts; notifyDatabaseModification appends a widget id to it.
     */
    public static final Uri CONTENT_URI_WPOSTS = BASE_CONTENT_URI.buildUpon().
                appendEncodedPath(PATH_WIDGET_POSTS).build();

    public static void notifyDatabaseModification(Context context, int widgetId) {
        Uri uri = CONTENT_URI_WPOSTS.buildUpon().appendEncodedPath(Integer.toString(widgetId)).build();
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(uri, null);
    }

    public static void notifyAllWidgetsModification(Context context) {
        // On honeycomb tablets the widget class refreshes all of its instances itself. Elsewhere
        // each stored widget id gets its own change notification, and an empty id array does
        // nothing.
        if (UiUtils.isHoneycombTablet(context)) {
            PostsHoneycombWidget.updateAllData(context);
        } else {
            int[] wIds = Preferences.getAllWidgetIds(context);
            for (int wid : wIds) {
                notifyDatabaseModification(context, wid);
            }
        }
    }
}
