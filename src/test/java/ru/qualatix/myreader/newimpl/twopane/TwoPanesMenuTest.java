/*
 * Robolectric tests, run in an extra-large landscape configuration, that click the two-pane
 * screen's menu items one by one and check what each click changes: settings, database rows,
 * started activities and services, and the menu's own titles and icons. Before each test, setUp
 * resets the test data and builds a SyncedData whose synced account id goes into the intent that
 * opens the screen, and tearDown stops it. The screen is driven through static helpers of
 * TwoPanesActivityTest. Of these, open, choose, tapPost and waitMode put it into a mode, and menu,
 * overflow, list and post read its state. Work that finishes after a click returns is awaited by
 * polling with TestData.waitFor rather than asserted at once.
 */
package ru.qualatix.myreader.newimpl.twopane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.qualatix.myreader.newimpl.twopane.TwoPanesActivityTest.choose;
import static ru.qualatix.myreader.newimpl.twopane.TwoPanesActivityTest.intent;
import static ru.qualatix.myreader.newimpl.twopane.TwoPanesActivityTest.list;
import static ru.qualatix.myreader.newimpl.twopane.TwoPanesActivityTest.menu;
import static ru.qualatix.myreader.newimpl.twopane.TwoPanesActivityTest.open;
import static ru.qualatix.myreader.newimpl.twopane.TwoPanesActivityTest.overflow;
import static ru.qualatix.myreader.newimpl.twopane.TwoPanesActivityTest.post;
import static ru.qualatix.myreader.newimpl.twopane.TwoPanesActivityTest.tapPost;
import static ru.qualatix.myreader.newimpl.twopane.TwoPanesActivityTest.waitMode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Menu;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.about.AboutActivity;
import ru.qualatix.myreader.accounts.AccountsActivity;
import ru.qualatix.myreader.global.Global;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.preferences.ReaderPreferences;
import ru.qualatix.myreader.system.SyncService;
import ru.qualatix.myreader.text.processing.TextSettings;
import ru.qualatix.widgets.OnlineMode;

/** The tablet menu items, each from the mode that shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TwoPanesMenuTest {
    /**
     * Fixture built anew before every test; kept in a field so tearDown can stop it.
     */
    private SyncedData data;
    /**
     * Id of the account the fixture has already synced, passed to intent(...) whenever the screen
     * is opened.
     */
    private long acc;

    @Before
    public void setUp() throws Exception {
        // Called before the fixture is built, so the new data starts from TestData's reset state.
        TestData.reset();
        data = new SyncedData();
        acc = data.syncedAccount();
    }

    @After
    public void tearDown() {
        // Runs after each test, including a failing one, so the fixture is always stopped.
        data.stop();
    }

    /** The screen in POSTS mode on the second post of Sample Blog. */
    private TwoPanesActivity postShown() throws Exception {
        TwoPanesActivity a = open(intent(acc)).get();
        choose(a, "Sample Blog", 3);
        tapPost(a, 1);
        // Blocks until the screen has switched to POSTS mode; true asks for that mode, while the
        // feeds test waits with false after going back.
        waitMode(a, true);
        return a;
    }

    /**
     * Reads a title from the visible menu; findItem returns null for an id not in it, so a missing
     * item fails with an exception rather than an assertion.
     */
    private static String title(TwoPanesActivity a, int id) throws Exception {
        return menu(a).findItem(id).getTitle().toString();
    }

    /**
     * Same lookup as title, but in the overflow menu, where the offline mode and fit-images items
     * are read.
     */
    private static String overflowTitle(TwoPanesActivity a, int id) throws Exception {
        return overflow(a).findItem(id).getTitle().toString();
    }

    @Test
    public void postItemsCopyAndShareTheShownPost() throws Exception {
        TwoPanesActivity a = postShown();
        String title = post(a).getPost().title;
        String link = post(a).getPost().link;

        // The clipboard check only looks for a '<', so it proves the copied text holds markup, not
        // its exact content.
        shadowOf(a).clickMenuItem(R.id.menu_copy_text);
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("<"));

        shadowOf(a).clickMenuItem(R.id.menu_share_link);
        // Sharing starts a chooser, so the real send intent is the EXTRA_INTENT wrapped inside the
        // started one.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // Link sharing sends the title and the link as plain text, joined by a single space.
        assertEquals(title + " " + link, send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(a).clickMenuItem(R.id.menu_share_text);
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", send.getType());
        assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Text sharing sends HTML with the title as subject and a body that begins with the link.
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith(link));
    }

    @Test
    public void postItemsSetModeFitImagesViewAndReload() throws Exception {
        TwoPanesActivity a = postShown();
        // The post id is taken before any click, so the reload can be checked on that row
        // afterwards.
        long id = post(a).getPostId();

        // The mode is stored in the settings, and the overflow item's title becomes the
        // choose_mode label and the offline label joined by a space.
        shadowOf(a).clickMenuItem(R.id.mode_offline);
        assertEquals(OnlineMode.OFFLINE, ValraZo.getSettings().getMode());
        assertEquals(a.getString(R.string.choose_mode) + " " + a.getString(R.string.choose_mode_offline),
                overflowTitle(a, R.id.menu_offline));

        // Fit images starts enabled, so the item offers to disable it; one click turns off both
        // the stored setting and TextSettings.fitImages and changes the title to the enable label.
        assertTrue(ValraZo.getSettings().isFitImages());
        assertEquals(a.getString(R.string.fit_disable), overflowTitle(a, R.id.menu_fit_images));
        shadowOf(a).clickMenuItem(R.id.menu_fit_images);
        assertFalse(ValraZo.getSettings().isFitImages());
        assertFalse(TextSettings.fitImages);
        assertEquals(a.getString(R.string.fit_enable), overflowTitle(a, R.id.menu_fit_images));

        // The web/RSS item toggles, so after two clicks its title is back to show_web_1.
        assertEquals(a.getString(R.string.show_web_1), title(a, R.id.menu_web_rss));
        shadowOf(a).clickMenuItem(R.id.menu_web_rss);
        assertEquals(a.getString(R.string.show_rss_1), title(a, R.id.menu_web_rss));
        shadowOf(a).clickMenuItem(R.id.menu_web_rss);
        assertEquals(a.getString(R.string.show_web_1), title(a, R.id.menu_web_rss));

        shadowOf(a).clickMenuItem(R.id.menu_reload);
        // Reload sets content_loaded to 0 on the shown post's row.
        assertEquals(0, TestData.longForQuery("select content_loaded from post where _id = ?", id));
    }

    /**
     * Compares icons by the drawable resource they were created from, since drawable objects
     * cannot be compared directly.
     */
    private static int icon(TwoPanesActivity a, int id) throws Exception {
        return shadowOf(menu(a).findItem(id).getIcon()).getCreatedFromResId();
    }

    /**
     * The list reloads after the click has returned, so tests poll until it holds exactly count
     * rows instead of asserting at once.
     */
    private static void waitCount(final TwoPanesActivity a, final int count) throws Exception {
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list(a).getCount() == count;
            }
        });
    }

    @Test
    public void feedsItemsShowAllFilterAndSortTheList() throws Exception {
        TwoPanesActivity a = open(intent(acc)).get();
        choose(a, "Sample Blog", 3);
        // Opening a post and pressing back returns the screen to feeds mode, where the list menu
        // items are shown.
        tapPost(a, 0);
        a.onBackPressed();
        waitMode(a, false);
        choose(a, "Sample Blog", 3);
        // Row 2 is the last of Sample Blog's three rows in the default descending time order;
        // after the sort is flipped it must come first.
        final long oldest = list(a).getItemIdAtPosition(2);

        // The showing item starts at all, and one click switches it to unread, which leaves 2 rows
        // here.
        assertEquals(R.drawable.i_showing_all, icon(a, R.id.menu_showing));
        shadowOf(a).clickMenuItem(R.id.menu_showing);
        waitCount(a, 2);
        assertEquals(R.drawable.i_showing_unread, icon(a, R.id.menu_showing));

        // Filter clicks go through three states, each with its own icon: starred (0 rows), a
        // second one, and then back to NORMAL with the 2 rows.
        assertEquals(R.drawable.i_starred_shared, icon(a, R.id.menu_filter));
        shadowOf(a).clickMenuItem(R.id.menu_filter);
        assertEquals(ShowType.STARRED, Global.getType());
        waitCount(a, 0);
        assertEquals(R.drawable.i_sstarred_shared, icon(a, R.id.menu_filter));
        shadowOf(a).clickMenuItem(R.id.menu_filter);
        assertEquals(R.drawable.i_starred_sshared, icon(a, R.id.menu_filter));
        shadowOf(a).clickMenuItem(R.id.menu_filter);
        assertEquals(ShowType.NORMAL, Global.getType());
        waitCount(a, 2);

        // The sort starts descending; one click switches it to ascending, and the test then waits
        // for the saved oldest id to reach position 0.
        assertEquals(R.drawable.i_time_desc, icon(a, R.id.menu_sort));
        shadowOf(a).clickMenuItem(R.id.menu_sort);
        assertEquals(R.drawable.i_time_asc, icon(a, R.id.menu_sort));
        final ListView list = list(a);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getItemIdAtPosition(0) == oldest;
            }
        });
        // The post pane follows the same order.
        tapPost(a, 0);
    }

    @Test
    public void markReadAsksThenMarksTheListShown() throws Exception {
        TwoPanesActivity a = open(intent(acc)).get();
        choose(a, "Sample Blog", 3);

        // Nothing is marked until the dialog's positive button is pressed, which the zero count
        // checks.
        shadowOf(a).clickMenuItem(R.id.menu_mark);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, TwoPanesActivityTest.readCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // All 3 posts of the shown list become read, which the helper's count and status 1 in the
        // post table both confirm.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TwoPanesActivityTest.readCount() == 3;
            }
        });
        assertEquals(3, TestData.longForQuery("select count(*) from post p join feed f on p.feed_id = f._id"
                + " where p.status = ? and f.title = ?", 1, "Sample Blog"));
    }

    @Test
    public void syncItemShowsStopWhileTheSyncRuns() throws Exception {
        final TwoPanesActivity a = open(intent(acc)).get();
        // While no sync runs, the item shows the sync title and the refresh icon.
        assertEquals(a.getString(R.string.sync), title(a, R.id.menu_refresh));
        assertEquals(R.drawable.btn_refresh, icon(a, R.id.menu_refresh));

        // A server that takes the connection and never answers keeps the sync running.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Port 0 lets the system pick a free port, and the backlog of 5 holds the sync's
        // connection queued without the test ever accepting it; the property points the sync at
        // that socket.
        System.setProperty("ru.qualatix.greader.server",
                silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort());
        // Empties the queue of started services so the next one read is the sync that the refresh
        // click starts.
        while (shadowOf(a).getNextStartedService() != null) {
            // drops the services started with the app
        }
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        Intent start = shadowOf(a).getNextStartedService();
        // The sync intent carries the account id under accountId; 0 is the default returned when
        // it is absent.
        assertEquals(acc, start.getLongExtra("accountId", 0));
        // The started intent is only recorded, so the service is built and given that intent here
        // to really run the sync.
        Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return title(a, R.id.menu_refresh).equals(a.getString(R.string.stop));
            }
        });
        // While the sync hangs, the same item reads stop and shows the stop icon.
        assertTrue(SyncService.isRunning(acc));
        assertEquals(R.drawable.btn_stop, icon(a, R.id.menu_refresh));
        // Clicking stop sends a cancel broadcast for the account; the last broadcast is taken
        // because others were sent before it.
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        Intent cancel = shadowOf(a.getApplication()).getBroadcastIntents().get(
                shadowOf(a.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("ru.qualatix.myreader.SyncCancelIntent", cancel.getAction());
        assertEquals(acc, cancel.getLongExtra("accountId", 0));

        // Closing the socket ends the waiting connection; the test then waits until the sync has
        // stopped and the title is back to sync.
        silent.close();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !SyncService.isRunning(acc) && title(a, R.id.menu_refresh).equals(a.getString(R.string.sync));
            }
        });
    }

    @Test
    public void themeItemRestartsInTheNewTheme() throws Exception {
        TwoPanesActivity a = open(intent(acc)).get();
        // Choosing dark leaves the screen running, while choosing light finishes it and starts an
        // intent equal to its own.
        shadowOf(a).clickMenuItem(R.id.theme_dark);
        assertFalse(a.isFinishing());

        shadowOf(a).clickMenuItem(R.id.theme_light);
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertTrue(next.filterEquals(a.getIntent()));
        // The restarted screen uses the light theme, whose viewBackgroundColor resolves to white;
        // 0 would be the fallback if the attribute were missing.
        TwoPanesActivity b = open(next).get();
        TypedArray colors = b.getTheme().obtainStyledAttributes(new int[]{R.attr.viewBackgroundColor});
        assertEquals(Color.WHITE, colors.getColor(0, 0));
    }

    @Test
    public void otherFeedsItemsOpenTheirScreens() throws Exception {
        TwoPanesActivity a = open(intent(acc)).get();
        ShadowActivity s = shadowOf(a);

        // Accounts and settings are opened for a result; settings uses request code 2, and the
        // receiveResult at the end answers that request.
        s.clickMenuItem(R.id.menu_accounts);
        assertEquals(AccountsActivity.class.getName(), s.getNextStartedActivityForResult().intent.getComponent().getClassName());
        s.clickMenuItem(R.id.menu_settings);
        ShadowActivity.IntentForResult settings = s.getNextStartedActivityForResult();
        assertEquals(ReaderPreferences.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(2, settings.requestCode);
        s.clickMenuItem(R.id.menu_about);
        assertEquals(AboutActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
        // Feedback starts a VIEW intent, and buy starts a link whose host is checked.
        s.clickMenuItem(R.id.menu_feedback);
        assertEquals(Intent.ACTION_VIEW, s.getNextStartedActivity().getAction());
        s.clickMenuItem(R.id.menu_buy);
        assertEquals("market.android.com", s.getNextStartedActivity().getData().getHost());

        // Clear asks for confirmation first; after the positive button the test waits until the
        // post table is empty.
        s.clickMenuItem(R.id.menu_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestData.count("post") == 0;
            }
        });

        // Back from the settings the screen restarts with its intent.
        s.receiveResult(settings.intent, Activity.RESULT_OK, null);
        // An OK result from settings finishes the screen and starts an intent equal to the one it
        // was opened with.
        assertTrue(a.isFinishing());
        assertTrue(s.getNextStartedActivity().filterEquals(a.getIntent()));
    }
}
