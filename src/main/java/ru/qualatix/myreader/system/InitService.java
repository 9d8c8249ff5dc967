/*
 * A short-lived service that, on each start, checks every account's auto-sync preferences on a
 * background task and then stops itself. Based on whether any account needs them, it sets or
 * cancels a repeating five-minute alarm that broadcasts the Timer action. It also registers or
 * unregisters one shared ConnectionChangeReceiver for connectivity changes. Static volatile flags
 * remember what is registered, so repeated starts change system state only when the need changes.
 */
package ru.qualatix.myreader.system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.model.AccountPreferences;
import ru.qualatix.myreader.preferences.AccountPreferencesActivity;
import ru.qualatix.myreader.services.autosync.ConnectionChangeReceiver;
import ru.qualatix.task.AsTask;
import ru.qualatix.task.TaskExecutor;

public class InitService extends Service {
	private static volatile boolean timerRegistered = false;
	private static volatile boolean connectionRegistered = false;
	private static final ConnectionChangeReceiver connectionChangeReceiver = new
			ConnectionChangeReceiver();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		new AsTask<Void, Void, Void>(TaskExecutor.DEFAULT_EXECUTOR, 10) {
			@Override
			protected String getLabel() {
				return "SyncService/TimersInit";
			}

			@Override
			protected Void doInBackground(Void... voids) {
				// Any exception is swallowed so onPostExecute still runs and the service stops.
				try {
					initAutoSync(ValraZo.getCtx());
				} catch (Exception ignored) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				InitService.this.stopSelf();
			}
		}.execute();
	}

	private static void initAutoSync(Context ctx) {
		Log.d("ValraZo/Sync", "initAutoSync");
		// Seeds the receiver's Wi-Fi state before it may be registered, so an existing connection
		// is not treated as new.
		ConnectionChangeReceiver.init(ValraZo.getCtx());
		List<Account> accounts = ValraZo.getReadDao().fetchAllAccounts();
		boolean registerTimers = false;
		boolean registerConnection = false;
		for (Account account : accounts) {
			AccountPreferences prefs = AccountPreferencesActivity.getPreferences(account.id, ctx);
			// An account with autoSyncTime 0 does not need the timer; one account with auto-sync
			// and a nonzero time is enough to keep the alarm.
			if (prefs.autoSync && prefs.autoSyncTime != 0) {
				registerTimers = true;
			}
			if (prefs.autoSyncWifiConnected) {
				registerConnection = true;
			}
		}
		Log.d("ValraZo/Sync", "timers: " + timerRegistered + "; need: " + registerTimers);
		AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
		// The same action and request code give an equal PendingIntent on every call, so cancel
		// removes the alarm set on an earlier start.
		PendingIntent timerBroadcast = PendingIntent.getBroadcast(ctx, 0, new Intent(
				"ru.qualatix.myreader.Timer"), 0);
		if (timerRegistered && !registerTimers) {
			am.cancel(timerBroadcast);
			timerRegistered = false;
		} else if (!timerRegistered && registerTimers) {
			long firstTime = SystemClock.elapsedRealtime();
			// The first fire is at the current elapsed time, then every 1000*60*5 = 300000 ms; the
			// WAKEUP type wakes the device for it.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 1000 * 60 * 5,
					timerBroadcast);
			timerRegistered = true;
		}
		Log.d("ValraZo/Sync", "connection: " + connectionRegistered + "; need: " +
				registerConnection);
		if (connectionRegistered && !registerConnection) {
			// The receiver is a single static instance registered on the ValraZo.getCtx context,
			// so unregistering must use that same context and instance.
			ValraZo.getCtx().unregisterReceiver(connectionChangeReceiver);
			connectionRegistered = false;
		} else if (!connectionRegistered && registerConnection) {
			ValraZo.getCtx().registerReceiver(connectionChangeReceiver, new IntentFilter
					(ConnectivityManager.CONNECTIVITY_ACTION));
			connectionRegistered = true;
		}
	}

}
