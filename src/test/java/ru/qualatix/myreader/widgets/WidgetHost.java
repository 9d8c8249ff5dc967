package ru.qualatix.myreader.widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import ru.qualatix.myreader.R;

/**
 * The launcher's side of the widgets, on Robolectric's AppWidgetManager: places widgets, sends
 * their updates, taps their views and reads their refresh icon.
 */
final class WidgetHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));

    WidgetHost() {
        // Each update draws a new view, as a launcher does, so that list adapters get bound.
        manager.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** Places a widget of the provider; the system sends it a first update. */
    int add(Class<? extends AppWidgetProvider> provider, int layout) {
        return manager.createWidget(provider, layout);
    }

    /** Stores a widget's settings the way ConfigurationActivity does. */
    void configure(int id, long account, long parent, String type, boolean unreadOnly) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Preferences.get(Preferences.ACCOUNT_ID, id), "" + account)
                .putLong(Preferences.get(Preferences.FEED_ID, id), parent)
                .putString(Preferences.get(Preferences.TYPE_ID, id), type)
                .putBoolean(Preferences.get(Preferences.UNREAD_ID, id), unreadOnly)
                .commit();
    }

    /** The system's APPWIDGET_UPDATE for these ids, sent to their provider alone. */
    void update(int... ids) {
        manager.getAppWidgetProviderFor(ids[0]).onReceive(app, new Intent(
                AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        ShadowLooper.idleMainLooper();
    }

    View view(int id, int viewId) {
        return manager.getViewFor(id).findViewById(viewId);
    }

    /** Taps a view of the widget; returns the activity that started, if any. */
    Intent tap(int id, int viewId) {
        view(id, viewId).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    int icon(int id) {
        return shadowOf(((ImageView) view(id, R.id.widget_refresh)).getDrawable()).getCreatedFromResId();
    }

    /** Drops the services started so far. */
    void clearServices() {
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    /** Taps a preference in the list of a preference screen. */
    static void tap(PreferenceActivity screen, Preference pref) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, 0);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
