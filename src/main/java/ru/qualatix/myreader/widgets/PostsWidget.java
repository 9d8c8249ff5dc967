/*
 * Draws and drives the home-screen posts widget, with each widget's settings looked up in
 * Preferences by its widget id. For every widget id, updateWidget fills a fresh RemoteViews: the
 * refresh button shows a stop or refresh icon depending on whether the account's sync is running,
 * the label and icon open FeedsActivity, and the refresh button sends that account's sync
 * broadcast. onUpdate then hands the widget to ListViewManager to bind its list. onReceive routes
 * deletion, list-ready and click broadcasts itself and passes the rest to AppWidgetProvider. Item
 * and view clicks open WidgetPostActivity on the tapped position.
 */
package ru.qualatix.myreader.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.feeds.FeedsActivity;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.system.SyncService;

public class PostsWidget extends AppWidgetProvider {

  private static final String TAG = "ValraZoWidget";
  private static final boolean LOGD = true;

  /**
   * Fixed request codes keep the open and sync PendingIntents apart. The sync code is offset by
   * the account id, so each account's refresh button keeps its own account.
   */
  private static final int REQUEST_OPEN = 400;
  private static final int REQUEST_SYNC = 500;

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    Log.d(TAG, "onUpdate");

    if (appWidgetIds == null) {
      // no ids given: update every widget of this provider
      appWidgetIds = appWidgetManager.getAppWidgetIds(
              new ComponentName(context, PostsWidget.class));
    }

    for (int appWidgetId : appWidgetIds) {
      // A new RemoteViews is built for each widget, because updateWidget adds icons and click
      // targets to the object it is given.
      RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.posts_widget);
      updateWidget(context, appWidgetManager, appWidgetId, updateViews);
      // A list setup failure is caught and logged per widget, so the loop still goes on to the
      // remaining ids.
      try {
        ListViewManager.onAppWidgetReady(context, appWidgetId);
      } catch (Exception ex) {
        Log.e(TAG, "List setup failed for widget " + appWidgetId, ex);
      }
    }

  }

  /**
   * Rebinds the button icons and click targets of every PostsWidget instance. Unlike onUpdate it
   * does not call ListViewManager, so the list binding is left as it is.
   */
  public static void updateAll(Context ctx) {
    int[] allIds = Preferences.getAllWidgetIds(ctx);
    for (int id : allIds) {
      RemoteViews updateViews = new RemoteViews(ctx.getPackageName(), R.layout.posts_widget);
      updateWidget(ctx, AppWidgetManager.getInstance(ctx), id, updateViews);  
    } 
  }

  /**
   * The account is read once and used for both the icon choice and the refresh target. A widget
   * with no stored account gets the refresh icon and no refresh click handler.
   */
  public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews updateViews) {
    Long account = Preferences.getWidgetAccount(context, appWidgetId);
    if (account != null && SyncService.isRunning(account)) {
      updateViews.setImageViewResource(R.id.widget_refresh, R.drawable.btn_stop);
    } else {
      updateViews.setImageViewResource(R.id.widget_refresh, R.drawable.btn_refresh);
    }
    Intent intent = new Intent(context, FeedsActivity.class);
    // NEW_TASK is needed to start an activity from a widget's context. CLEAR_TOP with SINGLE_TOP
    // reuses a FeedsActivity already in the task rather than stacking a new one.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Every widget uses the same request code and intent, so all widgets share one PendingIntent
    // for opening the feeds.
    PendingIntent openFolderIntent =
            PendingIntent.getActivity(context, REQUEST_OPEN, intent, 0);
    updateViews.setOnClickPendingIntent(R.id.widget_label, openFolderIntent);
    updateViews.setOnClickPendingIntent(R.id.widget_icon, openFolderIntent);

    if (account != null) {
      PendingIntent refreshIntent =
              PendingIntent.getBroadcast(context, REQUEST_SYNC + account.intValue(), Intents.syncIntent(account), 0);
      updateViews.setOnClickPendingIntent(R.id.widget_refresh, refreshIntent);
    }

    // Pushes the completed views, which replace what the widget showed before for this id.
    appWidgetManager.updateAppWidget(appWidgetId, updateViews);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Log.d(TAG, "------------------" + action);
    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
      // A deletion broadcast without a widget id yields INVALID_APPWIDGET_ID and is ignored.
      final int appWidgetId = intent.getExtras().getInt(
              AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
      if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
        this.onDeleted(context, new int[] { appWidgetId });
      }
    } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_READY")) {
      // The ready broadcast binds the list for the widget id it carries, the same step onUpdate
      // takes for each widget.
      int appWidgetId = intent.getExtras().getInt(
              AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
      ListViewManager.onAppWidgetReady(context, appWidgetId);
    } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_FINISH")) {
      // nothing to do
    } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_ITEM_CLICK")) {
      onItemClick(context, intent);
    } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_VIEW_CLICK")) {
      onClick(context, intent);
    } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ERROR_SCROLL_CURSOR")) {
      // The empty-string concatenation turns a missing error message into the text null before
      // logging.
      Log.d(TAG, "" + intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ERROR_MESSAGE"));
    } else if (action.equals("com.motorola.blur.home.ACTION_SET_WIDGET_SIZE")) {
      Log.d(TAG, "WIDGET_SIZE");
    } else {
      // Broadcasts not matched above, including the standard widget update, go to
      // AppWidgetProvider, which dispatches them to callbacks such as onUpdate and onDeleted.
      super.onReceive(context, intent);
    }
  }

  /**
   * The position comes from the string extra when present, otherwise from the int extra, and is -1
   * if neither is set. For example "3" becomes 3, while a non-numeric string throws
   * NumberFormatException.
   */
  private void onItemClick(Context context, Intent intent) {
    int appWidgetId = intent.getExtras().getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    String itemPosString = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS");
    int itemPosition = -1;
    if (itemPosString != null) {
      itemPosition = Integer.parseInt(itemPosString);
    } else {
      itemPosition = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", -1);
    }

    Intent i = new Intent(context, WidgetPostActivity.class);
    i.putExtra("accountId", Preferences.getWidgetAccount(context, appWidgetId));
    i.putExtra("parentId", Preferences.getWidgetParent(context, appWidgetId));
    // The stored type is uppercased so it matches a PostListType constant name, so the default
    // "feed" becomes "FEED".
    i.putExtra("type", PostListType.valueOf(Preferences.getType(context, appWidgetId).toUpperCase()));
    i.putExtra("pos", itemPosition);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // showAll is the inverse of the unread-only setting, which defaults to true, so a new widget
    // opens with showAll false.
    i.putExtra("showAll", !Preferences.getUnreadOnly(context, appWidgetId));
    i.putExtra("showType", ShowType.NORMAL);
    i.putExtra("sortDesc", true);
    context.startActivity(i);
  }

  /**
   * Only logs each id. Settings stored under that id in Preferences are left as they are.
   */
  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      Log.d(TAG, "Deleting appWidgetId=" + appWidgetId);
    }
  }

  /**
   * Handles view clicks by building the same WidgetPostActivity launch as onItemClick, including
   * the string-then-int position lookup and the per-widget extras.
   */
  private void onClick(Context context, Intent intent) {
    Log.d(TAG, "extras = " + intent.getExtras().keySet());
    int appWidgetId = intent.getExtras().getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    String itemPosString = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS");
    int itemPosition = -1;
    if (itemPosString != null) {
      itemPosition = Integer.parseInt(itemPosString);
    } else {
      itemPosition = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", -1);
    }

    Intent i = new Intent(context, WidgetPostActivity.class);
    i.putExtra("accountId", Preferences.getWidgetAccount(context, appWidgetId));
    i.putExtra("parentId", Preferences.getWidgetParent(context, appWidgetId));
    i.putExtra("type", PostListType.valueOf(Preferences.getType(context, appWidgetId).toUpperCase()));
    i.putExtra("pos", itemPosition);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.putExtra("showAll", !Preferences.getUnreadOnly(context, appWidgetId));
    i.putExtra("showType", ShowType.NORMAL);
    i.putExtra("sortDesc", true);
    context.startActivity(i);
  }

}
