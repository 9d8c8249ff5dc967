/*
 * Recomputes the stored statistics for the account named in the broadcast on a background task.
 * When that finishes, it broadcasts Intents.calcEndIntent for the same account.
 */
package ru.qualatix.myreader.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.qualatix.myreader.Intents;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;

public final class UpdateStatsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives account id 0, which is still passed to updateAllStatInfo.
        final long accountId = intent.getLongExtra("accountId", 0);
        // The application context is kept because onPostExecute runs after onReceive has returned,
        // when the receiver's own context may no longer be usable.
        final Context ctx = context.getApplicationContext();
        AsTask<Void, Void, Void> task = new AsTask<Void, Void, Void>(TaskExecutor.DEFAULT_EXECUTOR, 10) {

            @Override
            protected Void doInBackground(Void... voids) {
                ValraZo.getWriteDao().updateAllStatInfo(accountId);
                return null;
            }

            @Override
            protected String getLabel() {
                return "UpdateStatsReceiver";
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                ctx.sendBroadcast(Intents.calcEndIntent(accountId));
            }
        };
        task.execute();
    }
}
