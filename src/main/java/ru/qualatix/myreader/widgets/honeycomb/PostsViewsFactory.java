/*
 * Supplies the rows of one widget's post list from a content provider cursor. onCreate runs the
 * query once, onDataSetChanged requeries the same cursor, getCount, getViewAt and getItemId read
 * from it by position, and onDestroy closes it. The filter is passed as a semicolon-joined string
 * in the selection argument rather than as an SQL clause.
 */
package ru.qualatix.myreader.widgets.honeycomb;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.content.ContentProvider;
import ru.qualatix.myreader.widgets.Preferences;

public class PostsViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private final Context ctx;
	private final int appWidgetId;
	private Cursor cursor;
	
	public PostsViewsFactory(Context context, int appWidgetId) {
		super();
		ctx = context;
		this.appWidgetId = appWidgetId;
	}

	@Override
	public void onCreate() {
		
		// Joins account, parent, the unread-only flag and the upper-cased type with semicolons,
		// e.g. 3;12;true;FEED, for the provider to parse; a null account or parent appears as the
		// text null.
		String where = Preferences.getWidgetAccount(ctx, appWidgetId) + ";" + 
				Preferences.getWidgetParent(ctx, appWidgetId) + ";" + 
				Preferences.getUnreadOnly(ctx, appWidgetId) + ";" + Preferences.getType(ctx, appWidgetId).toUpperCase();
		// The widget id is appended to the posts URI as an encoded path segment.
		Uri uri = ContentProvider.CONTENT_URI_WPOSTS.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).build();
		cursor = ctx.getContentResolver().query(uri, null, where, null, null);
		
	}

	@Override
	public void onDataSetChanged() {
		cursor.requery();		
	}

	@Override
	public void onDestroy() {
		cursor.close();
		
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public RemoteViews getViewAt(int pos) {
		RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.posts_widget_item);
		// The cursor is shared, so it is repositioned before every read; the strings below come
		// from this row.
		cursor.moveToPosition(pos);		
		rv.setTextViewText(R.id.widget_list_data_text, cursor.getString(ContentProvider.DataProviderColumns.title.ordinal()));
		rv.setTextViewText(R.id.widget_list_data_feed, cursor.getString(ContentProvider.DataProviderColumns.feed_title.ordinal()));
		
		// The time text is read from fixed column index 26 rather than through the column enum.
		rv.setTextViewText(R.id.widget_list_data_time, cursor.getString(26));

		// These extras are merged into the template PendingIntent that
		// PostsHoneycombWidget.updateWidget sets on the list.
		rv.setOnClickFillInIntent(R.id.widget_list_parent, 
				onItemClick(pos));

		return rv;
	}

	
	private Intent onItemClick(int itemPosition) {
		Intent i = new Intent();
		i.putExtra("widgetId", appWidgetId);
		i.putExtra("pos", itemPosition);
		return i;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int i) {
		cursor.moveToPosition(i);
		// The item id is the first column of the row at that position.
		return cursor.getLong(0);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

}
