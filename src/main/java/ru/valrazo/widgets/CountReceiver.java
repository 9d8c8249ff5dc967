/*
 * Refreshes app widgets for the broadcast's accountId; a missing extra gives -1, which selects
 * every widget.
 */
package ru.valrazo.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CountReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context aCtx, Intent aIntent) {
        long accountId = aIntent.getLongExtra("accountId", -1);
        Widgets.updateByAccount(accountId);
    }
    
}
