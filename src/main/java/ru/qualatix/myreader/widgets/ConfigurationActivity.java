/*
 * Configures one home-screen posts widget. onCreate loads the preference screen and records the
 * widget id. The prepare methods then rekey each template preference to a widget-specific key,
 * fill the account list from the database on a background task, and make the feed entry open
 * FeedDialogPreference. The chosen feed comes back in onActivityResult, which saves it under the
 * widget's keys, reports success to the widget host, draws the widget and closes the activity.
 * Until that point the result stays RESULT_CANCELED.
 */
package ru.qualatix.myreader.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.List;

import ru.qualatix.common.UiUtils;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.widgets.honeycomb.PostsHoneycombWidget;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;

public class ConfigurationActivity extends PreferenceActivity {
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	public static final int GET_SOURCE_ID = 1;
	private final boolean mIsFroyo;

	public ConfigurationActivity() {
		super();
		// True on API level 8 or later, since ECLAIR_MR1 is level 7 and Build.VERSION.SDK holds
		// the level as a string.
		mIsFroyo = Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR_MR1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.widget_preferences);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			// Returning RESULT_CANCELED by default tells the widget host to drop the widget if the
			// user leaves without choosing a feed.
			setResult(RESULT_CANCELED, resultValue);
		} else {
			// Without extras there is no widget id to configure.
			finish();
		}

		prepareUnread();
        prepareAccount();
        prepareFeed();
	}

	private void prepareUnread() {
		// The XML uses the literal template key. Replacing it with the key Preferences.get builds
		// from appWidgetId stores the value under a key tied to this widget.
		Preference pref = findPreference("unread_only-%d");
		pref.setKey(Preferences.get("unread_only-%d", appWidgetId));
	}

    private void prepareFeed() {
        Preference pref = findPreference("feed-%d");
        pref.setKey(Preferences.get("feed-%d", appWidgetId));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(ConfigurationActivity.this, FeedDialogPreference.class);
                i.putExtra("accountId",
                        Preferences.getWidgetAccount(ConfigurationActivity.this, appWidgetId));
                // onActivityResult matches on request code GET_SOURCE_ID. Returning false leaves
                // the click's default handling in place.
                startActivityForResult(i,GET_SOURCE_ID);
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request, or a cancelled pick, leaves the stored settings and the cancelled
        // result unchanged.
        if (requestCode==GET_SOURCE_ID&&resultCode==RESULT_OK) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = preferences.edit();
            // These keys match the extras FeedDialogPreference sets; a missing parentId is stored
            // as 0.
            edit.putLong(Preferences.get("feed-%d", appWidgetId), data.getLongExtra("parentId", 0));
            edit.putString(Preferences.get("type-%d", appWidgetId),
                    data.getStringExtra("typeId"));
            edit.putString(Preferences.get("label-%d", appWidgetId),
                    data.getStringExtra("parentTitle"));
            // commit writes synchronously, so the feed, type and label are saved before the widget
            // update below runs.
            edit.commit();
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            // Honeycomb tablets get their own layout and updater. Other devices also get the
            // scroll-widget broadcast from ListViewManager.
            if (UiUtils.isHoneycombTablet(this)) {
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.honeycomb_posts_widget);
                AppWidgetManager gm = AppWidgetManager.getInstance(this);
                PostsHoneycombWidget.updateWidget(this,gm, appWidgetId, views);
            } else {
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.posts_widget);
                PostsWidget.updateWidget(this, AppWidgetManager.getInstance(this), appWidgetId, views);
                ListViewManager.onAppWidgetReady(this, appWidgetId);
            }
            finish();
        }
    }

    private void prepareAccount() {
		final ListPreference lp = (ListPreference) findPreference("account-%d");
		lp.setKey(Preferences.get("account-%d", appWidgetId));
        new AsTask<Void,Void,List<Account>>(TaskExecutor.DEFAULT_EXECUTOR, Process.THREAD_PRIORITY_BACKGROUND) {

            @Override
            protected List<Account> doInBackground(Void... voids) {
                // Runs on the executor's background thread, so the database read stays off the UI
                // thread.
                return ValraZo.getReadDao().fetchAllAccounts();
            }

            @Override
            protected String getLabel() {
                return "Widget/ConfigurationActivity#fetchAllAccounts";
            }

            @Override
            protected void onPostExecute(List<Account> accounts) {
                super.onPostExecute(accounts);
                // Entries hold account labels and entry values hold ids as strings, in the same
                // order. For accounts 7 "Home" and 9 "Work", the lists are [Home, Work] and [7,
                // 9].
                CharSequence entries[] = new CharSequence[accounts.size()];
                CharSequence entryValues[] = new CharSequence[accounts.size()];
                int i = 0;
                String firstVal = null;
                for (Account a : accounts) {
                    if (i==0) firstVal =  ""+a.id;
                    entries[i] = a.label;
                    entryValues[i] = ""+a.id;
                    i++;
                }
                lp.setEntries(entries);
                lp.setEntryValues(entryValues);
                // The first account's id becomes the selected value, replacing any stored choice.
                // With no accounts the lists stay empty and the value is left as it was.
                if (firstVal!=null) lp.setValue(firstVal);
            }
        }.execute();
	}
}
