/*
 * Robolectric tests of the settings screens. They cover the reader preferences opened from the
 * feed list's menu, the language choice and how the next screen shows it, and the per-feed
 * settings screen. The public helpers click and choose operate a PreferenceActivity the way the
 * user does, through its list rows and the list dialog, and run the main looper after each tap so
 * the change is stored before the test reads it. values collects getter results and public fields
 * by reflection, so whole settings objects can be compared before and after the screen writes its
 * defaults. lists gathers every ListPreference of a nested screen.
 */
package ru.qualatix.myreader.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.Settings;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.enums.ShareLinkTemplate;
import ru.qualatix.myreader.feeds.OldFeedsActivity;
import ru.qualatix.myreader.mobilizers.Mobilizers;
import ru.qualatix.myreader.model.NewsView;
import ru.qualatix.myreader.newimpl.Theme;
import ru.qualatix.widgets.OnlineMode;

/** The reader, account and feed settings screens. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Application context, used to read account preferences and the default shared preferences.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test starts from TestData's reset state and creates its own account.
        TestData.reset();
    }

    /** Taps the preference's row in the screen's list, as the user does. */
    public static void click(PreferenceActivity screen, String key) {
        // Rows are matched by identity with the Preference found by key, since the adapter's items
        // are the preference objects themselves.
        ListAdapter rows = screen.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == screen.findPreference(key)) {
                // The tap goes through the list's own item-click path, so the preference reacts
                // exactly as it does for a user, dialogs included.
                shadowOf(screen.getListView()).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A key whose preference has no row on this screen fails the test instead of being
        // silently skipped.
        throw new AssertionError(key + " is not shown");
    }

    /** Opens a list preference and picks the entry with the value given. */
    public static void choose(PreferenceActivity screen, String key, CharSequence value) {
        click(screen, key);
        // A ListPreference shows its entries in an AlertDialog; the latest dialog is the one this
        // click just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row tapped is the value's index among the entry values; a value that is not listed
        // gives -1.
        shadowOf(dialog.getListView()).performItemClick(((ListPreference) screen.findPreference(key))
                .findIndexOfValue(value.toString()));
        ShadowLooper.idleMainLooper();
        // Confirms that the dialog tap stored the value on the preference.
        assertEquals(value, ((ListPreference) screen.findPreference(key)).getValue());
    }

    /** The values of an object's getters and public fields. */
    private static Map<String, Object> values(Object o) throws Exception {
        // A TreeMap keeps the names sorted, so an assertEquals failure lists the differences in a
        // stable order.
        Map<String, Object> m = new TreeMap<String, Object>();
        for (Method g : o.getClass().getDeclaredMethods()) {
            // Takes only no-argument get/is methods declared by the class itself; the negative
            // lookahead drops those named getSelectedAccount or isSelectedAccount, with or without
            // a suffix.
            if (g.getParameterTypes().length == 0 && g.getName().matches("(get|is)(?!SelectedAccount).*")) {
                m.put(g.getName(), g.invoke(o));
            }
        }
        // getFields returns public fields only, inherited ones included, so both settings types
        // are compared by their public state as well.
        for (Field f : o.getClass().getFields()) {
            m.put(f.getName(), f.get(o));
        }
        return m;
    }

    /**
     * Recurses into every nested group, so lists inside categories and sub-screens are collected
     * in display order.
     */
    private static void lists(PreferenceGroup group, java.util.List<ListPreference> into) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) {
                lists((PreferenceGroup) p, into);
            } else if (p instanceof ListPreference) {
                into.add((ListPreference) p);
            }
        }
    }

    @Test
    public void readerSettingsAreSavedReadBackAndLanguageApplied() throws Exception {
        long acc = TestData.account("reader@example.test", true);
        Settings settings = ValraZo.getSettings();
        // Both snapshots are taken before the settings screen has ever run, so they hold the
        // code's own fallback values.
        Map<String, Object> codeDefaults = values(settings);
        Map<String, Object> syncDefaults = values(AccountPreferencesActivity.getPreferences(acc, ctx));
        OldFeedsActivity main = Robolectric.buildActivity(OldFeedsActivity.class, new Intent()
                .putExtra("account", ValraZo.getReadDao().getAccount(acc))).setup().get();
        // The screen is opened through the feed list's menu, so open.intent can later deliver the
        // result back to that list.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<ReaderPreferences> controller = Robolectric.buildActivity(ReaderPreferences.class,
                open.intent).setup();
        ReaderPreferences screen = controller.get();

        // The screen stores its defaults; they are those the code falls back on.
        settings.reRead();
        // Both must equal the snapshots from before the screen existed.
        assertEquals(codeDefaults, values(settings));
        assertEquals(syncDefaults, values(AccountPreferencesActivity.getPreferences(acc, ctx)));

        // The swipe actions stay disabled until scrolling is enabled, and one click on
        // scrolling_enabled enables both.
        assertFalse(screen.findPreference("swipe_left_action").isEnabled());
        assertFalse(screen.findPreference("swipe_right_action").isEnabled());
        click(screen, "scrolling_enabled");
        assertTrue(screen.findPreference("swipe_left_action").isEnabled());
        assertTrue(screen.findPreference("swipe_right_action").isEnabled());

        // Every entry of every list is read back without error; the last entry (language "ru") is kept.
        java.util.List<ListPreference> lists = new java.util.ArrayList<ListPreference>();
        lists(screen.getPreferenceScreen(), lists);
        for (ListPreference list : lists) {
            for (CharSequence value : list.getEntryValues()) {
                // Each value is set directly and then read back by both the reader settings and
                // the account preferences, so a value that either one cannot read fails the test.
                list.setValue(value.toString());
                settings.reRead();
                AccountPreferencesActivity.getPreferences(acc, ctx);
            }
        }
        // After the loop, two choices are made through the UI: the light post theme and bold text.
        choose(screen, "post_theme", "LIGHT");
        click(screen, "bold_text");
        // Pausing and stopping the screen applies the chosen language, both to the default Locale
        // and to the resources' configuration.
        controller.pause().stop();
        assertEquals("ru", Locale.getDefault().getLanguage());
        assertEquals("ru", ctx.getResources().getConfiguration().locale.getLanguage());

        // An OK result from settings finishes the feed list.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
        // Read through the same Settings object, which reflects what the screen last stored.
        assertFalse(settings.isScrollEnabled());
        assertTrue(settings.isBold());
        assertEquals(Theme.LIGHT, settings.getTheme());
        assertEquals(OnlineMode.OFFLINE, settings.getMode());
        assertEquals(ShareLinkTemplate.TEXT_ONLY, settings.getShareLinkTemplate());
        assertEquals(NewsView.AUTO, settings.getViewToOpen());
        assertEquals(30, settings.getFontSize());
        assertEquals("none", settings.getSwipeLeftAction());
        assertEquals(Mobilizers.ORIGINAL, AccountPreferencesActivity.getPreferences(acc, ctx).mobilizer);
        assertEquals(1440, AccountPreferencesActivity.getPreferences(acc, ctx).autoSyncTime);
    }

    /** Language picked on the settings screen: the feed list it restarts shows the texts of that language. */
    @Test
    public void pickedLanguageIsShownByTheNextScreen() throws Exception {
        long acc = TestData.account("reader@example.test", true);
        OldFeedsActivity main = Robolectric.buildActivity(OldFeedsActivity.class, new Intent()
                .putExtra("account", ValraZo.getReadDao().getAccount(acc))).setup().get();
        try {
            // Each pair is a locale value and the mark-as-read label expected after choosing it;
            // DEF is expected to show the English label here.
            for (String[] language : new String[][]{{"ru", "Отметить все как прочитанные"},
                    {"DEF", "Mark all as read"}, {"en", "Mark all as read"}}) {
                // Each round opens settings from the current feed list, because the previous one
                // was replaced by the restart.
                shadowOf(main).clickMenuItem(R.id.menu_settings);
                ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
                ActivityController<ReaderPreferences> controller =
                        Robolectric.buildActivity(ReaderPreferences.class, open.intent).setup();
                choose(controller.get(), "locale", language[0]);
                // The settings screen is destroyed before its result goes back, as when the user
                // leaves it.
                controller.pause().stop().destroy();
                shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, null);
                // The restarted feed list is built from the intent that the finishing one started.
                main = Robolectric.buildActivity(OldFeedsActivity.class, shadowOf(main).getNextStartedActivity())
                        .setup().get();
                ViewGroup button = (ViewGroup) main.findViewById(R.id.btn_mark_as_read);
                // The label is the button's second child, and the locale value serves as the
                // failure message.
                assertEquals(language[0], language[1], ((TextView) button.getChildAt(1)).getText().toString());
            }
        } finally {
            // The locale is process-wide: later tests start in the system language.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("locale", "DEF").commit();
            // Applies the stored DEF at once, without opening the settings screen.
            ReaderPreferences.updateLocale(ctx);
        }
    }

    @Test
    public void feedSettingsAreShownFromTheFeedAndSavedOnLeaving() throws Exception {
        long acc = TestData.account("reader@example.test", true);
        long feed = TestData.feed(acc, "News", null);
        // The custom settings are written on the feed's row, so the screen must show these values
        // rather than the global ones.
        TestData.db().execSQL("update feed set custom_settings = ?, view_open = ?, mobilizer = ?, load_images = ?,"
                + " open_cached = ? where _id = ?", new Object[]{1, "MOBILIZED", "GOOGLE", 1, 0, feed});
        // The screen takes the feed by its id, and the name appears in its title.
        ActivityController<FeedPreferences> controller = Robolectric.buildActivity(FeedPreferences.class,
                new Intent().putExtra("feedId", feed).putExtra("feedName", "News")).setup();
        FeedPreferences screen = controller.get();
        assertEquals("Feed settings: News", screen.getTitle().toString());
        assertTrue(((CheckBoxPreference) screen.findPreference("f_custom_preferences")).isChecked());
        assertTrue(((CheckBoxPreference) screen.findPreference("f_load_images")).isChecked());
        assertFalse(((CheckBoxPreference) screen.findPreference("f_open_cached")).isChecked());
        assertEquals("MOBILIZED", ((ListPreference) screen.findPreference("f_view_to_open")).getValue());
        assertEquals("GOOGLE", ((ListPreference) screen.findPreference("f_full_text_service")).getValue());

        // View and full-text service are changed through their dialogs, and audio and images are
        // toggled by clicking.
        choose(screen, "f_view_to_open", "AUTO");
        choose(screen, "f_full_text_service", "ORIGINAL");
        click(screen, "f_load_audio_podcasts");
        click(screen, "f_load_images");
        // Pausing alone must save the changes; they are then read back through the DAO.
        controller.pause();

        FeedPrefs saved = ValraZo.getReadDao().getFeedPrefs(feed);
        assertTrue(saved.custom);
        assertEquals(NewsView.AUTO, saved.view);
        assertEquals(Mobilizers.ORIGINAL, saved.mobilizer);
        assertTrue(saved.loadAudio);
        assertFalse(saved.loadImages);
        // Open cached was never touched, so it keeps the row's 0.
        assertFalse(saved.openCached);
    }
}
