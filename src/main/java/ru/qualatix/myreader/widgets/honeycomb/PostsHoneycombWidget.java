/*
 * Builds and refreshes home-screen widgets that show a scrollable list of posts for one account.
 * onUpdate and updateAll each build one RemoteViews from the honeycomb_posts_widget layout and
 * pass it to updateWidget for every id. updateWidget sets the click targets, picks the refresh or
 * stop icon from SyncService state, binds the list to PostsWidgetService and pushes the views.
 * updateAllData only tells the list to reload its rows and leaves the rest of the layout as it is.
 * The static helpers take widget ids from Preferences, while onUpdate takes them from the system.
 */
package ru.qualatix.myreader.widgets.honeycomb;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.feeds.FeedsActivity;
import ru.qualatix.myreader.system.SyncService;
import ru.qualatix.myreader.widgets.Preferences;
import ru.qualatix.myreader.widgets.WidgetActivity;

/**
 * Widget provider for the my reader widget with a list of posts.
 */
public class PostsHoneycombWidget extends AppWidgetProvider {

	/** The tag used to log to adb console. **/
	private static final String TAG = "ValraZoWidget";
	/** Whether to log debug information. **/
	private static final boolean LOGD = true;

	/**
	 * Update all active widget instances by notifying specific widget
	 * collection view to call onDataSetChanged().
	 */
	public static void updateAllData(Context ctx) {
		int[] ids = Preferences.getAllHoneycombWidgetIds(ctx);
		AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
		// Only makes each widget's collection call onDataSetChanged on its factory; header views
		// and click targets are not rebuilt here.
		awm.notifyAppWidgetViewDataChanged(ids, R.id.widget_list_msgs_layout);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		if (LOGD)
			Log.d(TAG, "onUpdate");
		// When the system passes no ids, falls back to every instance of this provider registered
		// with the manager.
		if (appWidgetIds == null) {
			appWidgetIds = appWidgetManager
					.getAppWidgetIds(new ComponentName(context,
							PostsHoneycombWidget.class));
		}
		// One RemoteViews is reused for every id, so each updateWidget call overwrites the same
		// fields before pushing them.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.honeycomb_posts_widget);

		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId, remoteViews);
		}
	}

	public static void updateAll(Context ctx) {
		int[] appWidgetIds = Preferences.getAllHoneycombWidgetIds(ctx);
		RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(),
				R.layout.honeycomb_posts_widget);
		
		for(int appWidgetId : appWidgetIds)
			updateWidget(ctx, AppWidgetManager.getInstance(ctx), appWidgetId, remoteViews);
	}

	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId,
			RemoteViews remoteViews) {
		Long accountId = Preferences.getWidgetAccount(context, appWidgetId);
		// Widgets with no configured account are skipped and get no update at all.
		if (accountId == null)
			return;

		// The refresh button doubles as a stop button while a sync for this account is running.
		if (!SyncService.isRunning(accountId))
			remoteViews.setImageViewResource(R.id.widget_refresh,
					R.drawable.btn_refresh);
		else
			remoteViews.setImageViewResource(R.id.widget_refresh,
					R.drawable.btn_stop);

		Intent newIntent = new Intent(context, FeedsActivity.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 400 is shared by all widgets, so the label and icon of every widget open
		// the activity through the same PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 400,
				newIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_label,
				pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.widget_icon,
				pendingIntent);

		// The request code is offset by the account id so each account gets its own broadcast
		// PendingIntent; e.g. account 7 uses code 507.
		remoteViews.setOnClickPendingIntent(R.id.widget_refresh,
				PendingIntent.getBroadcast(context, 500 + accountId.intValue(), Intents.syncIntent(accountId), 0));

		Intent clickIntent = new Intent(context, WidgetActivity.class);
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent clickPI = PendingIntent.getActivity(context, 0,
				clickIntent, 0);
		// Template for list rows; each row supplies its widget id and position as a fill-in intent
		// in PostsViewsFactory.getViewAt.
		remoteViews.setPendingIntentTemplate(R.id.widget_list_msgs_layout,
				clickPI);

		Intent svcIntent = new Intent(context, PostsWidgetService.class);
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Putting the intent's own URI into its data makes intents for different widget ids
		// compare as unequal, so the system binds a separate factory for each widget instead of
		// reusing one.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		remoteViews.setRemoteAdapter(appWidgetId,
				R.id.widget_list_msgs_layout, svcIntent);

		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Only logs the removed ids; no stored preferences are cleared here.
		for (int appWidgetId : appWidgetIds) {
			if (LOGD)
				Log.d(TAG, "Deleting appWidgetId=" + appWidgetId);
		}
	}

}
