/*
 * Configures one app widget by storing its account, unread-only flag, stream, type and label in
 * default SharedPreferences under keys suffixed with the widget id. onCreate reads the id, presets
 * a canceled result and then retargets each preference's key to that id, so the id must be known
 * before the prepare methods run. The account list is filled by a background task. Choosing the
 * stream loads the account and opens FeedDialogPreference for a result. On success the activity
 * saves the stream, reports RESULT_OK, calls the subclass hook onWidgetReady and closes.
 */
package ru.valrazo.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.ModernAsyncTask;
import android.widget.Toast;

import ru.qualatix.myreader.R;
import ru.valrazo.Init;
import ru.valrazo.ValraZo;
import ru.valrazo.data.dao.ReadDao;
import ru.valrazo.model.Account;

abstract public class WidgetConfigurationActivity extends PreferenceActivity {

    /**
     * Columns requested for each account; _ID and LABEL are their positions in this array.
     */
    static final String[] PROJECTION = new String[] { "_id", "label" };
    static final int _ID = 0;
    static final int LABEL = 1;

    /**
     * Request code that onActivityResult checks to recognize the stream picker's reply.
     */
    public static final int GET_SOURCE_ID = 1;

    /**
     * Stays INVALID_APPWIDGET_ID when no extras arrive; every per-widget key is built from it.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        addPreferencesFromResource(R.xml.widget_preferences);
        Bundle extras = getIntent().getExtras();
        if (extras != null)  {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Intent cancelResultValue = new Intent();
            cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // A canceled result carrying the id is set first, so leaving before a stream is chosen
            // reports the configuration as canceled to the widget host.
            setResult(RESULT_CANCELED, cancelResultValue);
        } else
            finish();
        prepareUnread();
        prepareAccount();
        prepareFeed();
    }

    private void prepareUnread() {
        final Preference unread = findPreference(WidgetPreferences.UNREAD_ID);
        // Renaming the key before any value is saved makes the checkbox persist under a per-widget
        // key, such as "unread_only-7" for widget 7.
        unread.setKey(WidgetPreferences.get(WidgetPreferences.UNREAD_ID, appWidgetId));
    }

    private void prepareFeed() {
        final Preference feed = findPreference(WidgetPreferences.FEED_ID);
        feed.setKey(WidgetPreferences.get(WidgetPreferences.FEED_ID, appWidgetId));
        feed.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The account is read from the stored preference, so one must be chosen first;
                // with none, a toast is shown instead.
                final Long accountId = WidgetPreferences.getAccountId(WidgetConfigurationActivity.this, appWidgetId);
                if (accountId == null)
                    Toast.makeText(WidgetConfigurationActivity.this,
                            R.string.no_accounts_available, Toast.LENGTH_LONG).show();
                else
                    onAccountSelected(accountId);
                // Returning false leaves the click unconsumed, so default preference handling
                // still runs.
                return false;
            }
        });
    }

    private void onAccountSelected(final Long accountId) {
        ValraZo.checkUIThread();

        // Initialization and the account lookup run in the background; the Init built from the
        // account is passed to the picker as an extra.
        new ModernAsyncTask<Void, Void, Init>() {
            @Override
            protected Init doInBackground(Void... aParams) {
                // Full initialization runs only when nothing is loaded yet.
                if (Init.get() == null)
                    Init.initFull();
                final Account acc = ValraZo.getReadDao().getAccount(accountId);
                return new Init(acc);
            }

            @Override
            protected void onPostExecute(Init init) {
                super.onPostExecute(init);
                Intent intent = new Intent(WidgetConfigurationActivity.this, FeedDialogPreference.class);
                intent.putExtra("init", init);
                startActivityForResult(intent, GET_SOURCE_ID);
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);
        // Other request codes and canceled picks leave the canceled result in place.
        if (aRequestCode == GET_SOURCE_ID && aResultCode == RESULT_OK) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = preferences.edit();
            // The picker's parentId, typeId and parentTitle become this widget's feed, type and
            // label; a missing parentId is stored as 0.
            edit.putLong(WidgetPreferences.get(WidgetPreferences.FEED_ID, appWidgetId), aData.getLongExtra("parentId", 0));
            edit.putString(WidgetPreferences.get(WidgetPreferences.TYPE_ID, appWidgetId), aData.getStringExtra("typeId"));
            edit.putString(WidgetPreferences.get(WidgetPreferences.LABEL_ID, appWidgetId), aData.getStringExtra("parentTitle"));
            edit.commit();

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);

            // Runs after the result is set and the preferences are committed, so the subclass can
            // read the stored stream.
            onWidgetReady(appWidgetId);

            finish();
        }
    }

    /**
     * Subclass hook, called once the stream is saved and the result is set to OK.
     */
    protected abstract void onWidgetReady(int appWidgetId);

    private void prepareAccount() {
        @SuppressWarnings("deprecation")
        final ListPreference list = (ListPreference) findPreference(WidgetPreferences.ACCOUNT_ID);
        // The list saves its choice as a string id under a key such as "account-7", which
        // getAccountId parses back.
        list.setKey(WidgetPreferences.get(WidgetPreferences.ACCOUNT_ID, appWidgetId));

        ValraZo.checkUIThread();
        new ModernAsyncTask<Void, Void, String>() {
            // Task state filled by the cursor callback: i counts rows, entries and values hold
            // labels and ids, and def holds the first row's id.
            private int i = 0;
            private CharSequence[] entries;
            private CharSequence[] values;
            private String def;

            @Override
            protected String doInBackground(Void... aVoids) {
                ValraZo.getReadDao().processAllAccounts(WidgetConfigurationActivity.this, PROJECTION, new ReadDao.CursorProcessor() {
                    @Override
                    public void process(Cursor aCursor) {
                        // The first row sizes both arrays from the cursor count and becomes the
                        // default. For example, accounts 5 "Home" and 9 "Work" give values
                        // {"5","9"} and default "5".
                        if (i == 0) {
                            int count = aCursor.getCount();
                            entries = new CharSequence[count];
                            values = new CharSequence[count];
                            def = Long.toString(aCursor.getLong(_ID));
                        }
                        entries[i] = aCursor.getString(LABEL);
                        values[i] = Long.toString(aCursor.getLong(_ID));
                        ++i;
                    }
                });

                // If no row was processed, entries stays null and empty arrays are set; def then
                // stays null as well.
                if (entries != null) {
                    list.setEntries(entries);
                    list.setEntryValues(values);
                } else {
                    list.setEntries(new CharSequence[0]);
                    list.setEntryValues(new CharSequence[0]);
                }

                return def;
            }

            @Override
            protected void onPostExecute(String aString) {
                super.onPostExecute(aString);
                // A default account is selected only when at least one exists.
                if (aString != null)
                    list.setValue(aString);
            }
        }.execute();

    }

}
