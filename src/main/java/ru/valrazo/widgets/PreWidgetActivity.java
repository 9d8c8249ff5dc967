/*
 * Acts as a pass-through screen opened from a widget. It reads the widget id and position, makes
 * sure app state is initialized, switches the selected account to the widget's account if needed,
 * then opens the feed list for the widget's stream and finishes. Initialization and the account
 * switch run as background tasks whose onPostExecute continues the chain on the UI thread, so each
 * later step runs only after the earlier background work ends.
 */
package ru.valrazo.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ModernAsyncTask;

import ru.qualatix.myreader.feeds.FeedsActivity;
import ru.valrazo.Init;
import ru.valrazo.ValraZo;
import ru.valrazo.Settings;
import ru.valrazo.model.StreamType;

public final class PreWidgetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final int appWidgetId = intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        final int pos = intent.getIntExtra("pos", 0);

        // A null Init.get() means state is not loaded yet; initFull then runs off the UI thread
        // before the account check.
        if (Init.get() != null)
            checkAccount(pos, appWidgetId);
        else {
            ValraZo.checkUIThread();
            new ModernAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... aParams) {
                    Init.initFull();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    checkAccount(pos, appWidgetId);
                }
            }.execute();
        }
    }

    private void checkAccount(final int pos, final int appWidgetId) {
        // A null id means the widget's account preference is missing or not numeric, and such a
        // widget just closes this screen.
        final Long accountId = WidgetPreferences.getAccountId(this, appWidgetId);
        if (accountId != null) {
            if (Init.get().account.id != accountId) { // if we must change selected account
                ValraZo.checkUIThread();
                new ModernAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... aParams) {
                        // The stored selection is changed first so that initAccount reloads state
                        // for the widget's account before the launch.
                        ValraZo.getWriteDao().setSelectedAccount(accountId);
                        Init.initAccount();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        startActivity(pos, appWidgetId);
                    }
                }.execute();
            } else { // we need not to change selected account
                startActivity(pos, appWidgetId);
            }
        } else // widget incorrect - no account specified
            finish();
    }

    private void startActivity(int pos, int appWidgetId) {
        final Intent intent = new Intent(this, FeedsActivity.getWidgetActivityClass());
        // The global show-all flag is the inverse of the widget's unread-only option, which
        // defaults to true.
        Settings.setShowAll(!WidgetPreferences.getUnreadOnly(this, appWidgetId));
        intent.putExtra("parentId", WidgetPreferences.getStreamId(this, appWidgetId));
        // The stored type, "FEED" by default, is uppercased and must name a StreamType constant,
        // or valueOf throws IllegalArgumentException.
        intent.putExtra("type", StreamType.valueOf(WidgetPreferences.getStreamType(this, appWidgetId).toUpperCase()));
        intent.putExtra("pos", pos);
        intent.putExtra("saveTemporary", true);
        startActivity(intent);
        // Finishing removes this screen, so Back from the feed list does not return to it.
        finish();
    }
    
}
