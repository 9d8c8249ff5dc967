/*
 * Asks a launcher that supports scrollable list widgets to show a widget's posts. onAppWidgetReady
 * builds the start broadcast naming the widget and its list and item layouts. It adds a per-widget
 * content URI and query selection from putProvider and a column-to-view mapping from putMapping,
 * then sends the broadcast.
 */
package ru.qualatix.myreader.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.content.ContentProvider;

public class ListViewManager {
	
	private static final String TAG = "ListViewManager";
	
	public static void onAppWidgetReady(Context context, int appWidgetId) {
		Log.d(TAG, "onAppWidgetReady");
		// Ids of 0 or below count as invalid; AppWidgetManager.INVALID_APPWIDGET_ID is 0.
		if (appWidgetId <= 0) {
            Log.d(TAG, "Cannot get app widget id from ready intent");
        } else {
	        Intent replaceDummy = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");
	        replaceDummy.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        replaceDummy.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.widget_list_msgs_layout);
	        replaceDummy.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_PROVIDER_ALLOW_REQUERY", true);
	        replaceDummy.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.posts_widget_dummy);
	        replaceDummy.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", R.layout.posts_widget_item);
	
	        //pass the provider infos
	        String uri = ContentProvider.CONTENT_URI_WPOSTS.buildUpon().appendEncodedPath(Integer.toString(appWidgetId)).toString();
	        // The data URI is the posts URI with the widget id appended, so id 12 gives ".../12".
	        putProvider(context, replaceDummy, uri, appWidgetId);
	        
	        //pass the column mapping
	        putMapping(replaceDummy);
	        
	        Log.d(TAG, "----- push replaceDummy Intent");
	        context.sendBroadcast(replaceDummy);
        }
	}

	/**
	 * Does nothing for a null intent.
	 */
	public static void putProvider(Context ctx, Intent i,  String widgetUri, int appWidgetId){
		if (i == null){
			return;
		}
		
		//prepare query args: account;parent;unreadOnly;TYPE
        String selection = Preferences.getWidgetAccount(ctx, appWidgetId) + ";"
                + Preferences.getWidgetParent(ctx, appWidgetId) + ";"
                + Preferences.getUnreadOnly(ctx, appWidgetId) + ";"
                + Preferences.getType(ctx, appWidgetId).toUpperCase();
		
		// The whole query is packed into the selection string as account;parent;unreadOnly;TYPE,
		// for example "3;45;true;FEED". The selection arguments and sort order are therefore sent
		// as null.
		String selectionArgument[] = null;
		String sortOrder = null;

		//pass the provider infos 
		i.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", widgetUri);
		Log.d(TAG, "widgetUri pushed to Launcher : " + widgetUri);
		
		//pass the query arguments
		i.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", selection);
		i.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", selectionArgument);
		i.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", sortOrder);
	}

    public static void putMapping(Intent i){
        if (i == null){
            return;
        }

        //map data to view (field index to R.id.xxx)
        int cursorIndices[] = { 0,0,0 } ;
        // The arrays are parallel: slot k shows cursor column cursorIndices[k] in view viewIds[k]
        // with viewTypes[k] and clickable[k], so all of them must keep the same length and order.
        // Here title goes to the text view, feed_title to the feed view and column 26 to the time
        // view.
        cursorIndices[0] = ContentProvider.DataProviderColumns.title.ordinal();
        cursorIndices[1] = ContentProvider.DataProviderColumns.feed_title.ordinal();
        cursorIndices[2] = 26;

        // None of the three mapped views is clickable.
        boolean clickable[] = {false, false, false};

        int viewTypes[] = { 100, 100, 100};

        int viewIds[] = { 0,0,0 } ;
        viewIds[0] = R.id.widget_list_data_text;
        viewIds[1] = R.id.widget_list_data_feed;
        viewIds[2] = R.id.widget_list_data_time;
        i.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", viewIds);
        i.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
        i.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", clickable);
        //pass the cursor infos
        i.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cursorIndices);
    }

}
