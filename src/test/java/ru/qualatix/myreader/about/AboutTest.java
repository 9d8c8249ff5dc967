/*
 * Checks the About screen and the one-time update screen, both reached from the main feeds screen.
 * Each test resets the data, adds an account and starts OldFeedsActivity with that account as its
 * "account" extra. Robolectric records the screen the main activity starts instead of running it,
 * so the test builds that screen from the recorded intent. It then clicks the screen's buttons and
 * checks the URI each click launches. The update test sets the installed version code above the
 * stored "last_version_code", and then launches the main screen a second time to prove the update
 * screen appears only once.
 */
package ru.qualatix.myreader.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.feeds.OldFeedsActivity;

/** The About screen and the "what's new" screen after an update. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Before
    public void setUp() throws Exception {
        // Starts every test from an emptied store, so the accounts each test adds are the only
        // ones present.
        TestData.reset();
    }

    /**
     * Looks up the account row by id through the read DAO and passes the whole object as the
     * extra. setup() runs the full create–start–resume sequence, so any screen the main activity
     * opens on launch is already recorded when this returns.
     */
    private static OldFeedsActivity main(long account) {
        return Robolectric.buildActivity(OldFeedsActivity.class, new Intent()
                .putExtra("account", ValraZo.getReadDao().getAccount(account))).setup().get();
    }

    @Test
    public void aboutShowsVersionAndLinks() throws Exception {
        OldFeedsActivity main = main(TestData.account("reader@example.test", true));
        // The menu click only records an intent. The next line turns that intent into a running
        // AboutActivity.
        shadowOf(main).clickMenuItem(R.id.menu_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals("MyReader v. 1.0", ((TextView) about.findViewById(R.id.appName)).getText().toString());
        // The span range 0..1000 covers the whole authors text as long as it stays under 1000
        // characters. The spans come back in text order, so links[0] is the first link written.
        URLSpan[] links = ((Spanned) ((TextView) about.findViewById(R.id.tv_authors)).getText())
                .getSpans(0, 1000, URLSpan.class);
        assertEquals(2, links.length);
        assertEquals("http://www.samplereader.example", links[0].getURL());
        assertEquals("http://www.samplereader-ru.example", links[1].getURL());
        // performClick starts an activity that Robolectric records rather than opens.
        // getDataString reads the URI that the click put into the intent.
        about.findViewById(R.id.btn_rate).performClick();
        assertEquals("https://market.android.com/details?id=ru.qualatix.myreader",
                shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.btn_feedback).performClick();
        assertEquals("http://feedback.samplereader.example", shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpdate() throws Exception {
        long account = TestData.account("reader@example.test", true);
        // Raises the installed package's versionCode to 2 while the preferences below still hold
        // 1. The main screen treats this mismatch as a fresh update.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("ru.qualatix.myreader").versionCode = 2;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("last_version_code", 1).commit();

        OldFeedsActivity main = main(account);
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(NewInstallActivity.class.getName(), shown.getComponent().getClassName());
        NewInstallActivity screen = Robolectric.buildActivity(NewInstallActivity.class, shown).setup().get();
        assertEquals("MyReader v. 1.0", ((TextView) screen.findViewById(R.id.appName)).getText().toString());
        assertEquals(screen.getString(R.string.you_ve_just_installed_update),
                ((TextView) screen.findViewById(R.id.tv_authors)).getText().toString());
        screen.findViewById(R.id.btn_whats_new).performClick();
        assertEquals("http://www.samplereader.example/whatsnew", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.ico_star).performClick();
        assertEquals("https://market.android.com/details?id=ru.qualatix.myreader",
                shadowOf(screen).getNextStartedActivity().getDataString());

        // A second launch with the same account starts nothing. This shows the first launch stored
        // the new version code.
        assertNull(shadowOf(main(account)).getNextStartedActivity());
    }
}
