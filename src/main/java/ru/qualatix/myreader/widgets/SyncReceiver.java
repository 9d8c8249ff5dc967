/*
 * Toggles sync for the account named by the accountId extra, stopping it if running and starting
 * it otherwise. A missing extra means account 0.
 */
package ru.qualatix.myreader.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.qualatix.myreader.system.SyncService;

public class SyncReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    long accountId = intent.getLongExtra("accountId", 0);
    if (SyncService.isRunning(accountId)) {
      SyncService.stopExecuting(accountId, context);
    } else {
      SyncService.startSync(accountId, context);
    }
  }
}
