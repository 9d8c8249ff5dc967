/*
 * Drives the phone feed list on an account synced from data.server and checks the intent each user
 * action starts. The Lists helpers read the rows as "label=count" text and tap, expand or
 * long-press them. The menu tests check the screens each item opens, the Buy item and the ad of
 * the free version, and that picking a theme restarts the screen with every attribute the screens
 * read. The last test shows the list follows the account in its intent, not the selected one.
 * Every test resets the database and builds a new SyncedData, which tearDown stops.
 */
package ru.qualatix.myreader.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.TypedArray;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupMenu;

import com.google.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.about.AboutActivity;
import ru.qualatix.myreader.accounts.AccountsActivity;
import ru.qualatix.myreader.newimpl.Theme;
import ru.qualatix.myreader.preferences.FeedPreferences;
import ru.qualatix.myreader.preferences.ReaderPreferences;

/** The phone feed list. */
@RunWith(RobolectricTestRunner.class)
public class OldFeedsActivityTest {
    /**
     * Created in setUp and stopped in tearDown. Its server is what accounts sync from.
     */
    private SyncedData data;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        data = new SyncedData();
    }

    @After
    public void tearDown() {
        data.stop();
    }

    /** The synced account, with the newest blog post put under the label "Saved" on the server. */
    private long account() throws Exception {
        // The label has to be on the server before SyncedData.sync, so the sync brings it down as
        // a "Saved" folder row.
        long acc = data.addAccount();
        Lists.tagOnServer(data, acc, "blog.atom", 1, "label/Saved");
        SyncedData.sync(acc);
        return acc;
    }

    @Test
    public void listShowsCountsAndEachRowOpensItsPosts() throws Exception {
        long acc = account();
        OldFeedsActivity screen = Lists.openFeeds(Lists.feedsIntent(acc));
        AbsListView list = Lists.list(screen);
        long tech = TestData.longForQuery("select _id from cat where label = ?", "Tech");
        List<String> rows = Lists.rows(list);
        // The first row belongs to the whole account and is labelled with the login. Its 6 is
        // every synced post still unread.
        assertEquals(rows.toString(), SyncedData.LOGIN + "=6", rows.get(0));
        // The Tech count comes from the database rather than a constant, because the sync decides
        // which feeds the folder holds.
        assertTrue(rows.toString(), rows.contains("Tech=" + TestData.longForQuery("select unread_posts from cat where _id = ?", tech)));
        assertTrue(rows.toString(), rows.contains("Sample Blog=3"));
        assertTrue(rows.toString(), rows.contains("Saved=1"));

        // The account row opens a CAT list with parentId 0, the same list PostActivityTest uses
        // for all of the account's posts.
        Lists.tap(list, SyncedData.LOGIN + "=6");
        assertOpens(screen, "CAT", 0, false);
        Lists.tap(list, "Tech=" + TestData.longForQuery("select unread_posts from cat where _id = ?", tech));
        assertOpens(screen, "CAT", tech, false);
        Lists.tap(list, "Sample Blog=3");
        assertOpens(screen, "FEED", TestData.longForQuery("select _id from feed where title = ?", "Sample Blog"), false);
        // Of the rows tapped here, only the Saved label opens its list with onePost set.
        Lists.tap(list, "Saved=1");
        assertOpens(screen, "CAT", TestData.longForQuery("select _id from cat where label = ?", "Saved"), true);
        // A folder's feeds are its children.
        Lists.row(list, "Tech=" + TestData.longForQuery("select unread_posts from cat where _id = ?", tech))
                .findViewById(R.id.list_expander).performClick();
        // "Sample News=3" only shows once the expander of Tech has been clicked just above.
        Lists.tap(list, "Sample News=3");
        assertOpens(screen, "FEED", TestData.longForQuery("select _id from feed where title = ?", "Sample News"), false);
        // A tag without posts opens nothing.
        Lists.tap(list, "broadcast-friends=0");
        // No activity was started, so the queue of started intents is empty.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Each call takes the intent off the queue, so taps made one after another are checked in the
     * order they happened.
     */
    private static void assertOpens(OldFeedsActivity screen, String type, long parentId, boolean onePost) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PostsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(type, next.getStringExtra("type"));
        // The default of -1 means a missing extra fails even when the expected id is 0.
        assertEquals(parentId, next.getLongExtra("parentId", -1));
        assertEquals(onePost, next.getBooleanExtra("onePost", false));
    }

    @Test
    public void longPressOnFeedOpensItsSettings() throws Exception {
        long acc = data.syncedAccount();
        OldFeedsActivity screen = Lists.openFeeds(Lists.feedsIntent(acc));
        AbsListView list = Lists.list(screen);
        // A long press on a feed row starts FeedPreferences with that feed's id and title.
        Lists.row(list, "Sample Blog=3").performLongClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeedPreferences.class.getName(), next.getComponent().getClassName());
        assertEquals(TestData.longForQuery("select _id from feed where title = ?", "Sample Blog"), next.getLongExtra(FeedPreferences.FEED_ID, 0));
        assertEquals("Sample Blog", next.getStringExtra(FeedPreferences.FEED_NAME));
        // Builds FeedPreferences from that intent, so the test also shows the screen starts from
        // those extras.
        Robolectric.buildActivity(FeedPreferences.class, next).setup();

        List<String> rows = Lists.rows(list);
        // Rows are read before any expansion and the third one is taken as the folder. Expanding
        // it puts its feeds, Sample News among them, on screen.
        Lists.row(list, rows.get(2)).findViewById(R.id.list_expander).performClick();
        Lists.row(list, "Sample News=3").performLongClick();
        assertEquals("Sample News", shadowOf(screen).getNextStartedActivity().getStringExtra(FeedPreferences.FEED_NAME));
        // Folders have no feed settings.
        Lists.row(list, rows.get(2)).performLongClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void menuOpensItsScreensAndFreeVersionShowsBuyAndAd() throws Exception {
        long acc = data.syncedAccount();
        OldFeedsActivity screen = Lists.openFeeds(Lists.feedsIntent(acc));
        // The intent from feedsIntent has pro set to false, and in that case the Buy item is
        // visible.
        assertTrue(buyVisible(screen));
        ViewGroup main = (ViewGroup) screen.findViewById(R.id.main_list);
        // The ad is the view right after the feeds fragment inside main_list.
        assertTrue(main.getChildAt(main.indexOfChild(screen.findViewById(R.id.fragment_feeds)) + 1) instanceof AdView);

        shadowOf(screen).clickMenuItem(R.id.menu_accounts);
        assertEquals(AccountsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        assertEquals(ReaderPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.menu_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.menu_feedback);
        assertEquals("http://feedback.example", shadowOf(screen).getNextStartedActivity().getDataString());
        shadowOf(screen).clickMenuItem(R.id.menu_buy);
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().endsWith("ru.qualatix.myreaderpro"));
    }

    private static boolean buyVisible(OldFeedsActivity screen) {
        // A PopupMenu gives a Menu to fill. Calling create and prepare on it reads the Buy item's
        // visibility without opening the real options menu.
        Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_buy).isVisible();
    }

    /**
     * windowActionBar is kept last, because the loop below reads it as a boolean at index length -
     * 1.
     */
    private static final int[] THEME_ATTRS = {R.attr.i_stop_sync, R.attr.i_start_sync, R.attr.i_time_desc,
            R.attr.i_time_asc, R.attr.i_starred_shared, R.attr.i_sstarred_shared, R.attr.i_starred_sshared,
            R.attr.i_showing_all, R.attr.i_showing_unread, R.attr.viewBackgroundColor, R.attr.boldText,
            android.R.attr.windowActionBar};

    @Test
    public void themeItemsRestartTheScreenInTheirTheme() throws Exception {
        long acc = data.syncedAccount();
        OldFeedsActivity screen = Lists.openFeeds(Lists.feedsIntent(acc));
        // items and themes go in pairs by index: clicking items[i] should give themes[i].
        int[] items = {R.id.theme_light, R.id.theme_dark, R.id.theme_light_min, R.id.theme_dark_min, R.id.theme_night_min};
        Theme[] themes = {Theme.LIGHT, Theme.DARK, Theme.LIGHT_MIN, Theme.DARK_MIN, Theme.NIGHT_MIN};
        for (int i = 0; i < items.length; i++) {
            shadowOf(screen).clickMenuItem(items[i]);
            // Picking a different theme finishes this screen. The intent it starts in its place is
            // opened next, and the loop keeps going on that new screen.
            assertTrue(screen.isFinishing());
            screen = Lists.openFeeds(shadowOf(screen).getNextStartedActivity());
            assertEquals(themes[i].themeResourceId, (int) shadowOf(screen).callGetThemeResId());
            // The theme gives every attribute the phone and tablet screens read, and an action bar.
            TypedArray a = screen.getTheme().obtainStyledAttributes(THEME_ATTRS);
            for (int j = 0; j < THEME_ATTRS.length; j++) {
                assertTrue(themes[i] + " attr " + j, a.hasValue(j));
            }
            // Having a value is not enough for the last attribute; windowActionBar must also be
            // true.
            assertTrue(themes[i].name(), a.getBoolean(THEME_ATTRS.length - 1, false));
            // TypedArray has to be recycled once it has been read.
            a.recycle();
        }
        // The same theme again keeps the screen.
        shadowOf(screen).clickMenuItem(R.id.theme_night_min);
        // The loop ends on NIGHT_MIN, so choosing it again does not restart the screen.
        assertFalse(screen.isFinishing());
    }

    /** The fragments show the account of the intent, which the post lists open, not the selected one. */
    @Test
    public void listShowsTheAccountOfItsIntent() throws Exception {
        long synced = data.syncedAccount();
        // A second account made straight in the database, holding one feed with one unread post.
        // Going by the assertion at the end, this account ends up selected.
        long other = TestData.account("other@example.test", true);
        TestData.post(TestData.feed(other, "Other feed", null), "o1", false, 1000);
        TestData.counts(other);
        OldFeedsActivity screen = Lists.openFeeds(Lists.feedsIntent(synced));
        List<String> rows = Lists.rows(Lists.list(screen));
        assertEquals(SyncedData.LOGIN + "=6", rows.get(0));
        assertFalse(rows.toString(), rows.contains("Other feed=1"));
        Lists.tap(Lists.list(screen), SyncedData.LOGIN + "=6");
        // The posts list started from the account row gets the synced account's id, even though
        // the other account is the selected one.
        assertEquals(synced, shadowOf(screen).getNextStartedActivity().getLongExtra("accountId", 0));
        assertEquals(other, ValraZo.getSettings().getSelectedAccountId());
    }
}
