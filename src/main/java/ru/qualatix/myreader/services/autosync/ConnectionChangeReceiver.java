/*
 * Reacts to connectivity broadcasts by starting SyncService for eligible accounts, but only on the
 * change from no Wi-Fi to Wi-Fi connected. The static wifiConnected flag holds the last state
 * seen. init seeds it before registration, so a Wi-Fi link that is already up is not taken as a
 * new connection.
 */
package ru.qualatix.myreader.services.autosync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import ru.qualatix.common.WiFiTools;
import ru.qualatix.db.DBUnavailableException;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.model.AccountPreferences;
import ru.qualatix.myreader.preferences.AccountPreferencesActivity;
import ru.qualatix.myreader.system.SyncService;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	private static boolean wifiConnected = false;

	public static void init(Context ctx) {
		wifiConnected = WiFiTools.isWifiConnected(ctx);
	}

	public void onReceive(Context ctx, Intent intent) {
		Log.d("ValraZo/Connection", "received intent");
		boolean newWifiConnected = WiFiTools.isWifiConnected(ctx);
		if (newWifiConnected && !wifiConnected) {
			try {
				List<Account> list = ValraZo.getReadDao().fetchAllAccounts();
				for (Account account : list) {
					// Accounts whose sync is already running are skipped, so no second sync
					// starts.
					if (SyncService.isRunning(account.id))
						continue;
					AccountPreferences ap = AccountPreferencesActivity.getPreferences(account.id, ctx);
					// minSyncTime is in minutes; for example, 15 gives 15*60*1000 = 900000 ms.
					long interval = ap.minSyncTime * 60L * 1000L;
					long diff = System.currentTimeMillis() - account.lastUpdated;
					// With doNotSyncTooOften off, the elapsed-time check is ignored; with it on,
					// an account updated within the interval is left alone.
					if (diff > interval || !ap.doNotSyncTooOften) {
						if (ap.autoSync && ap.autoSyncWifiConnected) {
							Intent i = new Intent(ctx, SyncService.class);
							i.putExtra("accountId", account.id);
							ctx.startService(i);
						}
					}
				}
			} catch (DBUnavailableException e) {
				//ignore
			}
		}
		// Stored even when nothing started or the database was unavailable, so a later broadcast
		// with Wi-Fi still up does not trigger again.
		wifiConnected = newWifiConnected;
	}
}
