/*
 * Holds the app-wide list view settings (which post type to show, all or only unread, sort
 * direction) in static fields shared by every caller. init reads them from the default
 * SharedPreferences. Each setter acts only when the new value differs from the in-memory one: it
 * saves the value with a synchronous commit, broadcasts VIEW_CHANGE so listeners can refresh, and
 * shows a toast. Call init before the getters or setters, or they work from the defaults NORMAL,
 * true and true.
 */
package ru.qualatix.myreader.global;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ru.qualatix.myreader.R;

public class Global {
    public static final String SHOW_ALL_PREF_KEY = "show.all";
    public static final String VIEW_CHANGE = "ru.qualatix.myreader.GlobalSettingsChanged";
    /**
     * One intent instance is reused for every broadcast and carries only the action.
     */
    private static Intent viewChangeIntent = new Intent(VIEW_CHANGE);

    private static boolean showAll = true;
    private static ShowType type = ShowType.NORMAL;

    private static boolean sortDesc =  true;

    public static ShowType getType() {
        return type;
    }

    public static void setType(ShowType type, Context ctx) {
        if (Global.type != type) {
            Global.type = type;
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("show_type", type.name());
            edit.commit();
            ctx.sendBroadcast(viewChangeIntent);
            // LIKED and NORMAL both fall to the last branch, which reports the show-all state
            // instead of the type.
            if (type == ShowType.STARRED) {
                Toast.makeText(ctx, R.string.showing_starred, Toast.LENGTH_SHORT).show();
            } else if (type == ShowType.SHARED) {
                Toast.makeText(ctx, R.string.showing_shared, Toast.LENGTH_SHORT).show();
            } else {
                if (showAll) {
                    Toast.makeText(ctx, R.string.showing_all, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ctx, R.string.showing_unread, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public static boolean isShowAll() {
        return showAll;
    }

    public static void setShowAll(boolean showAll, Context ctx) {
        // The check compares with the cached field, so before init, setting a value equal to the
        // default stores nothing.
        if (showAll != Global.showAll) {
            Global.showAll = showAll;
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor edit = sp.edit();
            // Stored as 1 or 0 under the same key as SHOW_ALL_PREF_KEY, and init treats only 1 as
            // true.
            edit.putInt("show.all", showAll ? 1 : 0);
            edit.commit();
            ctx.sendBroadcast(viewChangeIntent);
            if (showAll) Toast.makeText(ctx, R.string.showing_all, Toast.LENGTH_SHORT).show();
            else Toast.makeText(ctx, R.string.showing_unread, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isSortDesc() {
        return sortDesc;
    }

    public static void setSortDesc(boolean sortDesc, Context ctx) {
        if (Global.sortDesc != sortDesc) {
            Global.sortDesc = sortDesc;
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("sort_desc", sortDesc);
            edit.commit();
            ctx.sendBroadcast(viewChangeIntent);
            if(sortDesc) Toast.makeText(ctx, R.string.showing_desc, Toast.LENGTH_SHORT).show();
            else Toast.makeText(ctx, R.string.showing_asc, Toast.LENGTH_SHORT).show();
        }
    }

    public static void init(Context ctx){
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        // valueOf throws IllegalArgumentException if the stored name matches no ShowType constant.
        type = ShowType.valueOf(sp.getString("show_type", ShowType.NORMAL.name()));
        showAll = sp.getInt("show.all", 1) == 1;
        sortDesc = sp.getBoolean("sort_desc", true);
    }
}
