/*
 * Broadcast receiver that acts only when the intent's data string names one fixed package, logging
 * the intent and calling Init.initProPaid.
 */
package ru.valrazo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.valrazo.Init;
import ru.logs.Logs;

public final class InstallIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("package:ru.qualatix.myreaderpro".equals(intent.getDataString())) {
			Logs.d("InstallReceiver", intent.toString());
			Init.initProPaid();
		}
	}
}
