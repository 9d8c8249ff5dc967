/*
 * Shows the main reader preference screen and applies the chosen interface language. The two
 * swipe-action settings are disabled while scrolling is enabled. onPause calls the static
 * updateLocale, so a new language choice takes effect on leaving the screen.
 */
package ru.qualatix.myreader.preferences;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.Locale;

import ru.qualatix.common.UiUtils;
import ru.qualatix.myreader.R;

public final class ReaderPreferences extends PreferenceActivity {

    /**
     * Хранит Locale, выбранный в настройках.
     * Заполняется в {@link #updateLocale}.
     */
    public static Locale locale;

    /**
     * Хранит Locale по умолчанию для системы.
     * Заполняется при первом вызове {@link #updateLocale}.
     */
    private static Locale systemLocale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        CheckBoxPreference scr = (CheckBoxPreference) findPreference("scrolling_enabled");
        final Preference left = findPreference("swipe_left_action");
        final Preference right = findPreference("swipe_right_action");
        // This runs before the new value is saved, and returning true accepts it. The swipe
        // settings are enabled exactly when scrolling is off.
        scr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Boolean b = (Boolean) o;
                if (b) {
                    left.setEnabled(false);
                    right.setEnabled(false);
                } else {
                    left.setEnabled(true);
                    right.setEnabled(true);
                }
                return true;
            }
        });
        // Disabled on devices for which UiUtils.isHoneycombTablet returns true.
        Preference pref = findPreference("buttons_change2");
        if (UiUtils.isHoneycombTablet(this)) {
            pref.setEnabled(false);
        }
        // The listener fires only on changes, so the initial enabled state is set here from the
        // saved checkbox value.
        boolean b = scr.isChecked();
        if (b) {
            left.setEnabled(false);
            right.setEnabled(false);
        } else {
            left.setEnabled(true);
            right.setEnabled(true);
        }
    }

    /**
     * "DEF" means follow the system language; any other value is used as a language code, so "ru"
     * gives new Locale("ru"). The configuration is updated only when the wanted locale differs
     * from the current default, so repeated calls with an unchanged choice do nothing.
     */
    public static void updateLocale(Context ctx) {
        final String locale = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("locale", "DEF");        
        // This is captured before this method first calls Locale.setDefault. Choosing "DEF" later
        // therefore restores the original system locale rather than the previously chosen one.
        if (systemLocale == null) {
        	systemLocale = Locale.getDefault();
        }
        if (!"DEF".equals(locale)) {
            ReaderPreferences.locale = new Locale(locale);
        } else {
            ReaderPreferences.locale = systemLocale;
        }
        if (!ReaderPreferences.locale.equals(Locale.getDefault())) {
            Locale.setDefault(ReaderPreferences.locale);
            // Updates the resources of the given context, so strings looked up through it
            // afterwards use the new language.
            Configuration cfg = new Configuration();
            cfg.locale = ReaderPreferences.locale;
            ctx.getResources().updateConfiguration(cfg, ctx.getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies a language change as soon as the user leaves the screen.
        updateLocale(this.getBaseContext());
    }

}
