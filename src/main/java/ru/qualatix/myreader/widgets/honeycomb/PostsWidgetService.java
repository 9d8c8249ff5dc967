/*
 * Returns a PostsViewsFactory for the widget id carried in the binding intent, falling back to 0
 * when the extra is absent.
 */
package ru.qualatix.myreader.widgets.honeycomb;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class PostsWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		int appWidgetId = intent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		return new PostsViewsFactory(this, appWidgetId);
	}
}
