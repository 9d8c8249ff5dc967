/*
 * Refreshes every widget on any broadcast it gets, ignoring the intent's contents. It updates
 * PostsHoneycombWidget instances when UiUtils reports a Honeycomb tablet and PostsWidget instances
 * otherwise.
 */
package ru.qualatix.myreader.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.qualatix.common.UiUtils;
import ru.qualatix.myreader.widgets.honeycomb.PostsHoneycombWidget;

public class PostsWidgetUpdater extends BroadcastReceiver{
  @Override
  public void onReceive(Context context, Intent intent) {
    if (UiUtils.isHoneycombTablet(context)) {
      PostsHoneycombWidget.updateAll(context);
    } else {
      PostsWidget.updateAll(context);
    }
  }
  
}
