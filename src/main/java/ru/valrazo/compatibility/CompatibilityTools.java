/*
 * Performs a one-time migration of the string preference load_content into the boolean
 * load_content_new, both globally and per account. The whole step is skipped once load_content_new
 * exists.
 */
package ru.valrazo.compatibility;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import ru.valrazo.ValraZo;
import ru.valrazo.data.Queries;
import ru.valrazo.data.dao.ReadDao;
import ru.valrazo.ui.preferences.AccountPreferencesActivity;

public class CompatibilityTools {

    public static void checkLoadContentSetting() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ValraZo.getCtx());
        if (!sp.contains("load_content_new")) {
            SharedPreferences.Editor edit = sp.edit();
            // Any stored value except "NEVER" becomes true; a missing old value defaults to
            // "NEVER" and so becomes false.
            edit.putBoolean("load_content_new", !"NEVER".equals(sp.getString("load_content", "NEVER")));

            ValraZo.getReadDao().processAllAccounts(ValraZo.getCtx(), Queries.IdQuery.PROJECTION, new ReadDao.CursorProcessor() {

                @Override
                public void process(Cursor c) {
                    SharedPreferences ap = AccountPreferencesActivity.getPreferences0(c.getLong(0), ValraZo.getCtx());
                    SharedPreferences.Editor accEditor = ap.edit();
                    accEditor.putBoolean("a_load_content_new", !"NEVER".equals(ap.getString("a_load_content", "NEVER")));
                    accEditor.commit();
                }
            });
            // The global key that marks the migration done is committed only after the account
            // pass, so a failure inside the pass leaves it unset and the migration runs again on
            // the next call.
            edit.commit();
        }
    }
}
