/*
 * Starts a scrollable list inside a home-screen widget by broadcasting a start intent with extras
 * that tell the host what to query and how to draw each row. onAppWidgetReady picks the row layout
 * from the widget's summary setting. putProvider then adds the content URI, projection, selection
 * and sort order. putMapping adds parallel arrays that bind cursor columns to row views, with the
 * same summary flag deciding whether a body column is included.
 */
package ru.valrazo.widgets.gb;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.android.common.logs.Logs;
import ru.qualatix.myreader.R;
import ru.valrazo.data.Queries;
import ru.valrazo.data.contentproviders.ContentProvider;
import ru.valrazo.model.StreamType;
import ru.valrazo.widgets.common.WidgetPreferences;

public final class ListViewManager {

    public static void onAppWidgetReady(Context ctx, int appWidgetId, long accountId, long parentId, StreamType type, boolean newToOld, boolean showAll) {
        if (Logs.enabled) Logs.d("ListWidget", "onAppWidgetReady " + appWidgetId + "; acc=" + accountId + "; id=" + parentId + "; type=" + type);
        // A negative widget id skips the whole step, so no broadcast is sent.
        if (appWidgetId >= 0) {
            boolean useSummary = WidgetPreferences.getSummary(ctx, appWidgetId);

            Intent intent = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.listview);
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_PROVIDER_ALLOW_REQUERY", true);
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID", R.layout.widget_loading);
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID", useSummary ? R.layout.widget_list_item_summary : R.layout.widget_list_item);
            // The selection is a slash-joined key, not SQL: account 5, type ALL, parent 12 and
            // showAll false give "5/ALL/12/true", where the last part is the unread-only flag. The
            // sort is "desc" when newToOld is set and "asc" otherwise.
            putProvider(appWidgetId, intent, ContentProvider.CONTENT_URI_WPOST_ITEM, accountId + "/" + type.name() + "/" + parentId + "/" + !showAll, newToOld ? "desc" : "asc");
            putMapping(intent, useSummary);
            ctx.sendBroadcast(intent);
        }
    }

    public static void putProvider(int appWidgetId, Intent intent, Uri providerUri, String query, String order) {
        // A null intent returns at once without adding any extras.
        if (intent == null) return;
        if (Logs.enabled) Logs.d("ListWidget", "putProvider selection=" + query);

        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION", Queries.WidgetQuery.PROJECTION);
        // The widget id becomes the last path segment, so widget 7 queries the item URI followed
        // by "/7" and each widget has its own data URI.
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", providerUri.toString() + "/" + appWidgetId);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", query);
        // The cast selects the String[] overload of putExtra, because a bare null would be
        // ambiguous between overloads.
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS", (String[]) null);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", order);
    }

    public static void putMapping(Intent intent, boolean showSummary) {
        if (intent == null) return;
        // Entry i of the four arrays describes one mapping, so all four share one length: 4 with
        // the summary body and 3 without it.
        int itemsCount = showSummary ? 4 : 3;
        int[] colIndices = new int[itemsCount];
        int[] viewTypes = new int[itemsCount];
        int[] viewIds = new int[itemsCount];
        boolean[] viewClickable = new boolean[itemsCount];

        // counter is the next free slot. Projection columns 1, 2 and 3 always fill slots 0 to 2,
        // column 4 fills slot 3 only in summary mode, and column 0 is never mapped.
        int counter = 0;

        // title
        colIndices[counter] = 1;
        viewTypes[counter] = 100;
        viewIds[counter] = R.id.title;
        viewClickable[counter] = false;
        counter++;

        // feed
        colIndices[counter] = 2;
        viewTypes[counter] = 100;
        viewIds[counter] = R.id.feed;
        viewClickable[counter] = false;
        counter++;

        // date
        colIndices[counter] = 3;
        viewTypes[counter] = 100;
        viewIds[counter] = R.id.date;
        viewClickable[counter] = false;
        counter++;

        // text
        if (showSummary) {
            // Slot 3 exists only when itemsCount is 4, so the same flag that sized the arrays
            // guards this write.
            colIndices[counter] = 4;
            viewTypes[counter] = 100;
            viewIds[counter] = R.id.body;
            viewClickable[counter] = false;
        }

        // The host reads these arrays together by index, so their order must stay aligned with
        // colIndices.
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", viewIds);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", viewClickable);
        intent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", colIndices);
    }

}
