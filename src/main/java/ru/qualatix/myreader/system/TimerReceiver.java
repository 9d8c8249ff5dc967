/*
 * On each broadcast, decides for every stored account whether to start a SyncService sync now.
 * Without a pro registration, only the first account is considered. An account is synced when
 * auto-sync is on, it is not already running and its interval is non-zero. More than that many
 * minutes must also have passed since lastUpdated, and an active connection must exist, on Wi-Fi
 * if the account requires it. Any exception silently ends the whole pass.
 */
package ru.qualatix.myreader.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.qualatix.common.RegistrationTools;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.model.AccountPreferences;
import ru.qualatix.myreader.preferences.AccountPreferencesActivity;

public final class TimerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Looked up once per broadcast, and queried only for accounts that are due.
        final ConnectivityManager connection = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Log.d("ValraZo", "AutoSyncService#onStart");
        try {
            List<Account> accounts = ValraZo.getReadDao().fetchAllAccounts();
            // accounts.get(0) is reached only when there are at least two accounts, so an empty
            // list skips this branch and the loop does nothing.
            if (!RegistrationTools.isPro(context) && accounts.size() > 1) {
                // non-pro mode: only the first account is synced
                final List<Account> filtered = new ArrayList<>();
                filtered.add(accounts.get(0));
                accounts = filtered;
            }

            for (Account account : accounts) {
                final AccountPreferences accPrefs = AccountPreferencesActivity.getPreferences(account.id, context);
                final boolean autoSync = accPrefs.autoSync;
                if (autoSync) {
                    Log.d("ValraZo", "Account: " + account.label + " : autosyncing is enabled");
                    if (!SyncService.isRunning(account.id)) {
                        // An interval of zero means this receiver never starts a sync for the
                        // account, even with autoSync on.
                        if (accPrefs.autoSyncTime != 0) {
                            Log.d("ValraZo", "Account: " + account.label + " : auto_sync_interval=" + accPrefs.autoSyncTime);
                            // Converts minutes to milliseconds. An interval of 30 gives 1800000
                            // ms, so an account last updated 20 minutes ago (1200000 ms) is
                            // skipped until a later broadcast.
                            final long mintime = 60000L * accPrefs.autoSyncTime;
                            final long timeSinceUpdate = System.currentTimeMillis() - account.lastUpdated;
                            Log.d("ValraZo", "Account: " + account.label + " : diff=" + timeSinceUpdate + "; interval=" + mintime);

                            if (timeSinceUpdate > mintime) {
                                final NetworkInfo activeNetwork = connection.getActiveNetworkInfo();
                                // no suitable network: go on to the next account
                                if (activeNetwork == null || !activeNetwork.isConnected()
                                        || (accPrefs.autoSyncWifiOnly && activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)) {
                                    continue;
                                }
                                Log.d("ValraZo", "Account: " + account.label + " : autosyncing is starting");
                                Intent autoIntent = new Intent(context, SyncService.class);
                                autoIntent.putExtra("accountId", account.id);
                                context.startService(autoIntent);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
