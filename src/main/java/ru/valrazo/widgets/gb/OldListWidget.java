/*
 * Provider for the list widget that reacts to broadcasts from the scroll-list host and redraws the
 * widget header. onReceive sends row clicks to onItemClick, which rebuilds the stream settings
 * from WidgetPreferences and opens PrePostActivity at the tapped position. The ready broadcast
 * leads to onUpdate. The base class calls onVarsLoaded with loaded values, and onVarsLoaded builds
 * and pushes the header views. When addMappings is set, it then calls ListViewManager so the list
 * itself starts.
 */
package ru.valrazo.widgets.gb;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import ru.android.common.logs.Logs;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.feeds.FeedsActivity;
import ru.valrazo.Intents;
import ru.valrazo.model.StreamType;
import ru.valrazo.widgets.PreListActivity;
import ru.valrazo.widgets.PrePostActivity;
import ru.valrazo.widgets.common.AbstractListWidgetProvider;
import ru.valrazo.widgets.common.WidgetPreferences;

public final class OldListWidget extends AbstractListWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Logs.enabled) Logs.d("ListWidget", "onReceive " + intent);
        // Item clicks and view clicks are handled the same way.
        if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_ITEM_CLICK") ||
                TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_VIEW_CLICK")) {
            onItemClick(context, intent);
        } else if ("mobi.intuitit.android.hpp.ACTION_READY".equals(action)) {
            // Null is passed for the widget ids instead of ids read from the intent.
            onUpdate(context, AppWidgetManager.getInstance(context), null);
        } else {
            // Any other action, including the standard widget broadcasts, goes to the base
            // provider.
            super.onReceive(context, intent);
        }
    }

    private void onItemClick(Context ctx, Intent intent) {
        Bundle extras = intent.getExtras();
        // If the "appWidgetId" extra is missing, the id is INVALID_APPWIDGET_ID, and the
        // preference lookups below use that id.
        int appWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        // The position can arrive as an int or as a string. The -1 default marks a missing int
        // extra, and then a string extra such as "3" is parsed to 3.
        int itemPosition = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", -1);
        if (itemPosition == -1) {
            itemPosition = Integer.parseInt(intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS"));
        }

        String parentTitle = WidgetPreferences.getLabel(ctx, appWidgetId);
        long accountId = WidgetPreferences.getAccountId(ctx, appWidgetId);
        long parentId = WidgetPreferences.getStreamId(ctx, appWidgetId);
        StreamType type = StreamType.valueOf(WidgetPreferences.getStreamType(ctx, appWidgetId));
        boolean newToOld = WidgetPreferences.getNewToOld(ctx, appWidgetId);
        // showAll is the inverse of the stored unread-only flag, the same relation that
        // putProvider's selection key encodes.
        boolean showAll = !WidgetPreferences.getUnreadOnly(ctx, appWidgetId);

        Intent i = new Intent(ctx, PrePostActivity.class);
        // NEW_TASK is needed because the activity is started from a receiver context, not from an
        // activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("pos", itemPosition);
        i.putExtra("parentTitle", parentTitle);
        i.putExtra("accountId", accountId);
        i.putExtra("parentId", parentId);
        i.putExtra("type", type.name());
        i.putExtra("showAll", showAll);
        i.putExtra("newToOld", newToOld);
        ctx.startActivity(i);
    }

    @Override
    protected void onVarsLoaded(Context context, AppWidgetManager widgetManager, int appWidgetId, long accountId, long parentId, StreamType type, String parentTitle, boolean unreadOnly, boolean online, boolean newToOld, boolean syncing, int unreadCount, boolean hasData, boolean addMappings, boolean isPhone) {
        if (Logs.enabled) Logs.d("ListWidget", "OldListWidget.onVarsLoaded " + appWidgetId);
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_list);

        // The sync button shows the stop icon while a sync runs and the start icon otherwise.
        if (syncing) {
            updateViews.setImageViewBitmap(R.id.widget_sync, stopIcon);
        } else {
            updateViews.setImageViewBitmap(R.id.widget_sync, startIcon);
        }

        Intent intent = new Intent(context, PreListActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("parentId", parentId);
        intent.putExtra("type", type.name());
        intent.putExtra("parentTitle", parentTitle);
        intent.putExtra("showAll", !unreadOnly);
        intent.putExtra("newToOld", newToOld);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The widget id is the request code, so each widget keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT puts the current extras into an existing match.
        PendingIntent pintent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent2 = new Intent(context, FeedsActivity.getMainActivityClass());
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This uses the same request code as pintent, but the target component differs, so it is a
        // separate PendingIntent. Flags 0 leave any existing match unchanged.
        PendingIntent pintent2 = PendingIntent.getActivity(context, appWidgetId, intent2, 0);

        updateViews.setOnClickPendingIntent(R.id.widget_title, pintent);
        updateViews.setOnClickPendingIntent(R.id.widget_mi, pintent2);
        // Tapping the sync icon or the unread count sends a sync broadcast for this stream.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent.
        updateViews.setOnClickPendingIntent(R.id.widget_sync, PendingIntent.getBroadcast(context, appWidgetId, Intents.syncIntent(accountId, parentId, type, unreadOnly), PendingIntent.FLAG_UPDATE_CURRENT));
        updateViews.setOnClickPendingIntent(R.id.widget_count, PendingIntent.getBroadcast(context, appWidgetId, Intents.syncIntent(accountId, parentId, type, unreadOnly), PendingIntent.FLAG_UPDATE_CURRENT));

        // The ALL stream shows a fixed string. Other streams show the saved label from
        // preferences, not the parentTitle argument.
        if (type == StreamType.ALL) {
            updateViews.setTextViewText(R.id.widget_title, context.getString(R.string.allPosts));
        } else {
            updateViews.setTextViewText(R.id.widget_title, WidgetPreferences.getLabel(context, appWidgetId));
        }
        updateViews.setTextViewText(R.id.widget_count, Integer.toString(unreadCount));
        updateViews.setViewVisibility(R.id.widget_empty_layout, hasData ? View.VISIBLE : View.GONE);
        // A tap on the empty-state area opens the same list screen as the title.
        updateViews.setOnClickPendingIntent(R.id.widget_empty_layout, pintent);

        // The header is pushed before the list start broadcast, and that broadcast is sent only
        // when addMappings is set.
        widgetManager.updateAppWidget(appWidgetId, updateViews);
        if (addMappings) {
            ListViewManager.onAppWidgetReady(context, appWidgetId, accountId, parentId, type, newToOld, !unreadOnly);
        }
    }

    /**
     * Walks layer drawables recursively and, for any bitmap that repeats along X, makes it repeat
     * along Y too. Other drawables are left unchanged. The drawable passed in is changed in place
     * and returned, which is why the return value of the recursive calls can be ignored.
     */
    public static Drawable processDrawable(Drawable wrapper) {
        if (wrapper instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) wrapper;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                Drawable drawable = layers.getDrawable(i);
                processDrawable(drawable);
            }
        } else if (wrapper instanceof BitmapDrawable) {
            BitmapDrawable b = (BitmapDrawable) wrapper;
            if (b.getTileModeX() == Shader.TileMode.REPEAT)
                b.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }

        return wrapper;
    }
}
