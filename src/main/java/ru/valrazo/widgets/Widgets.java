/*
 * Refreshes the app widgets of two provider classes when their account's data changes. One shared
 * instance registers as a sync listener through init. At the start and end of each full sync, it
 * updates the widgets bound to that sync's account. updateByAccount is also public for direct
 * calls, where -1 selects every widget.
 */
package ru.valrazo.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.valrazo.ValraZo;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.sync.SyncListener;
import ru.valrazo.widgets.honeycomb.WidgetProvider;

public final class Widgets implements SyncListener {

    private Widgets() {
    }

    public static void init() {
        Sync.addListener(widgets, null);
    }

    public static void updateByAccount(long aAccountId) {
        final Context ctx = ValraZo.getCtx();

        // Both provider classes are handled the same way: widgets with an unreadable account are
        // skipped, and the others are updated when the account matches or aAccountId is -1.
        int[] ids = getWidgetIdsByClass(ctx, WidgetProvider.class);
        for (int id : ids) {
            final Long accountId = WidgetPreferences.getAccountId(ctx, id);
            if (accountId == null)
                continue; // if error in widget, avoid error
            if (accountId == aAccountId || aAccountId == -1)
                WidgetProvider.updateWidget(ctx, AppWidgetManager.getInstance(ctx), id);
        }
        ids = getWidgetIdsByClass(ctx, ru.valrazo.widgets.gb.WidgetProvider.class);
        for (int id : ids) {
            final Long accountId = WidgetPreferences.getAccountId(ctx, id);
            if (accountId == null) // if error in widget, avoid error
                continue;
            if (accountId == aAccountId || aAccountId == -1)
                ru.valrazo.widgets.gb.WidgetProvider.updateWidget(ctx, AppWidgetManager.getInstance(ctx), id);
        }
    }

    @Override
    public void onSyncStart(SyncItem aItem) {
        // Only full syncs trigger a refresh, and they do so at both start and end.
        if (aItem.type == Sync.FULL)
            updateByAccount(aItem.accountId);
    }

    @Override
    public void onSyncEnd(SyncItem aItem) {
        if (aItem.type == Sync.FULL)
            updateByAccount(aItem.accountId);
    }

    /**
     * Shared listener instance that init registers with Sync.
     */
    public static Widgets widgets = new Widgets();

    /**
     * Collects id arrays into a list, then copies them into one flat array. With the single lookup
     * here, the result holds that class's widget ids in their original order.
     */
    public static int[] getWidgetIdsByClass(final Context aCtx, final Class<? extends AppWidgetProvider> aClass) {
        final AppWidgetManager awm = AppWidgetManager.getInstance(aCtx);

        final List<int[]> result = new ArrayList<int[]>();
        result.add(awm.getAppWidgetIds(new ComponentName(aCtx, aClass)));
        int i = 0;
        for (int[] ids : result)
            i += ids.length;
        final int[] res = new int[i];
        i = 0;
        for (int[] ids : result)
            for (int id : ids)
                res[i++] = id;
        return res;
    }

}
