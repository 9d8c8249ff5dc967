/*
 * A broadcast receiver whose onReceive takes no action on any intent it gets.
 */
package ru.qualatix.myreader.services.autosync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupIntentReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
	}

}
