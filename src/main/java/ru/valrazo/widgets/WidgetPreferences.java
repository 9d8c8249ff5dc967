/*
 * Reads per-widget settings from default SharedPreferences. Each setting is stored under a key
 * made by filling a %d template with the widget id, so widget 7's feed is under "feed-7". Each
 * getter supplies its own default for a missing key.
 */
package ru.valrazo.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class WidgetPreferences {

    public static final String FEED_ID = "feed-%d";
    public static final String LABEL_ID = "label-%d";
    public static final String TYPE_ID = "type-%d";
    public static final String UNREAD_ID = "unread_only-%d";
    public static final String ACCOUNT_ID = "account-%d";

    /**
     * Fills the template with the id; for example, get(ACCOUNT_ID, 12) gives "account-12".
     */
    public static String get(String aPref, int aAppWidgetId) {
        return String.format(aPref, aAppWidgetId);
    }
    
    public static Long getAccountId(Context aCtx, final int aAppWidgetId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aCtx);
        Long accountId = null;
        try {
            // The id is stored as a string. A missing key yields the non-numeric default
            // "account", so parsing fails and null is returned, as it is for any other non-numeric
            // value.
            accountId = Long.valueOf(prefs.getString(WidgetPreferences.get(
                    WidgetPreferences.ACCOUNT_ID, aAppWidgetId), "account"));
        } catch (NumberFormatException e) {
            // do nothing
        }
        return accountId;
    }

    public static Long getStreamId(Context aCtx, final int aAppWidgetId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aCtx);
        // Returns -1 when no stream was saved; the long is boxed on return.
        long streamId = prefs.getLong(WidgetPreferences.get(
                WidgetPreferences.FEED_ID, aAppWidgetId), -1);
        return streamId;
    }

    public static boolean getUnreadOnly(Context aCtx, final int aAppWidgetId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aCtx);
        // Unconfigured widgets default to unread only.
        return prefs.getBoolean(WidgetPreferences.get(
                WidgetPreferences.UNREAD_ID, aAppWidgetId), true);
    }

    public static String getStreamType(Context aCtx, final int aAppWidgetId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aCtx);
        // Defaults to "FEED"; callers uppercase the result into a StreamType name.
        return prefs.getString(WidgetPreferences.get(
                WidgetPreferences.TYPE_ID, aAppWidgetId), "FEED");
    }

    public static String getLabel(Context aCtx, final int aAppWidgetId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aCtx);
        // Defaults to "all" when no label was saved.
        return prefs.getString(WidgetPreferences.get(
                WidgetPreferences.LABEL_ID, aAppWidgetId), "all");
    }

}
