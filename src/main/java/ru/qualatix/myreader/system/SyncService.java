/*
 * Runs one MainSyncTask per account when started with an accountId extra. It tracks the accounts
 * being synced in a static set, which is also given to each task's SyncContextImpl. Static helpers
 * start a sync, start InitService for automatic syncing, broadcast a cancel request and derive
 * per-account notification ids. An intent carrying the auto extra only stops the service, and only
 * when the set is empty.
 */
package ru.qualatix.myreader.system;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.preferences.AccountPreferencesActivity;
import ru.qualatix.sync.MainSyncTask;

public final class SyncService extends Service {
    /**
     * A synchronized set of account ids: isRunning reads it, and each SyncContextImpl receives it.
     */
    private static final Set<Long> running = Collections.synchronizedSet(new HashSet<Long>());

    public SyncService() {
    }

    public static boolean isRunning(long accountId) {
        return running.contains(accountId);
    }

    public static int getSyncErrorNotificationId(long accountId) {
        // Each notification kind gets its own offset. For example, account 5 maps to 20000005 for
        // errors, 10000005 for success and 30000005 for progress.
        return 20000000 + (int) accountId;
    }

    public static int getSyncSuccessNotificationId(long accountId) {
        return 10000000 + (int) accountId;
    }

    public static int getSyncProgressNotificationId(long accountId) {
        return 30000000 + (int) accountId;
    }

    public static synchronized void initAutoSync() {
        ValraZo.getCtx().startService(new Intent(ValraZo.getCtx(),
                InitService.class));
    }

    public static void startSync(long accountId, Context ctx) {
        Intent intent = new Intent(ctx, SyncService.class);
        intent.putExtra("accountId", accountId);
        ctx.startService(intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent == null) {
            Log.e("ValraZo", "Strange error. how intent can be null");
        } else if (intent.hasExtra("auto")) {
            // autosync intent => if no current syncing - stop service
            if (running.size() == 0) {
                stopSelf();
            }
        } else {
            // if there is no this account (e.g. deleted) do nothing
            long accountId = intent.getLongExtra("accountId", 0);
            Account account = ValraZo.getReadDao().getAccount(accountId);
            if (account != null) {
                MainSyncTask task = new MainSyncTask(account, AccountPreferencesActivity.
                        getPreferences(accountId, SyncService.this),
                        new SyncContextImpl(SyncService.this, running));
                task.execute();
                // The id is added only after execute is called, so isRunning reports the account
                // from this point on.
                running.add(accountId);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;    // nothing to bind
    }

    public static void stopExecuting(long accountId, Context ctx) {
        Intent intent = new Intent("ru.qualatix.myreader.SyncCancelIntent");
        intent.putExtra("accountId", accountId);
        ctx.sendBroadcast(intent);
    }
}
