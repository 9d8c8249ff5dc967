/*
 * Runs the two-pane screen in an extra-large landscape configuration, on an account that
 * SyncedData syncs in setUp and stops in tearDown. Static helpers reach the three panes by
 * fragment id: the feed tree on the left, the post list in the middle and the post fragment on the
 * right. They tap rows, then poll with TestData.waitFor until the loaded state appears, since
 * lists fill asynchronously. In feeds mode the tree is shown and the post pane hidden; posts mode
 * is the reverse. The tests check the switch between modes, the unread counters, the menu and ads
 * per mode, launcher and widget entry, and how the chosen post or feed survives a sort change or
 * recreation. They also check that an old theme setting gives a dark screen.
 */
package ru.qualatix.myreader.newimpl.twopane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.feeds.FeedsActivity;
import ru.qualatix.myreader.global.Global;
import ru.qualatix.myreader.newimpl.post.PostFragment;
import ru.qualatix.myreader.widgets.WidgetActivity;

/** The two-pane tablet screen on data synced from the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TwoPanesActivityTest {
    /**
     * Stub-server data set; it must be stopped after each test.
     */
    private SyncedData data;
    private long acc;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        data = new SyncedData();
        acc = data.syncedAccount();
    }

    @After
    public void tearDown() {
        data.stop();
    }

    /**
     * Intent for the screen, carrying the account object loaded by id through the read DAO.
     */
    static Intent intent(long accountId) {
        return new Intent(RuntimeEnvironment.getApplication(), TwoPanesActivity.class)
                .putExtra("account", ValraZo.getReadDao().getAccount(accountId));
    }

    /** Starts the screen and waits until the feed tree and the post list have loaded. */
    static ActivityController<TwoPanesActivity> open(Intent intent) throws Exception {
        // setup() takes the activity through resume; the tree and list then fill in the
        // background, hence the wait.
        ActivityController<TwoPanesActivity> c = Robolectric.buildActivity(TwoPanesActivity.class, intent).setup();
        final TwoPanesActivity a = c.get();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tree(a).getCount() > 0 && list(a).getCount() > 0;
            }
        });
        return c;
    }

    static ExpandableListView tree(TwoPanesActivity a) {
        // Each pane fragment's view holds its list under android.R.id.list.
        return (ExpandableListView) pane(a, R.id.fragment_left).getView().findViewById(android.R.id.list);
    }

    static ListView list(TwoPanesActivity a) {
        return (ListView) pane(a, R.id.fragment_middle).getView().findViewById(android.R.id.list);
    }

    static Fragment pane(TwoPanesActivity a, int id) {
        return a.getSupportFragmentManager().findFragmentById(id);
    }

    static PostFragment post(TwoPanesActivity a) {
        return (PostFragment) pane(a, R.id.fragment_right);
    }

    /** The group row cursor of the feed tree whose label is given ("all" for the account row). */
    static Cursor group(TwoPanesActivity a, String label) {
        ExpandableListView tree = tree(a);
        for (int i = 0; i < tree.getExpandableListAdapter().getGroupCount(); i++) {
            Cursor c = (Cursor) tree.getExpandableListAdapter().getGroup(i);
            // Matches on the label column; the returned cursor is left on the matching row, so
            // getPosition gives the group index. With no match, an AssertionError fails the test.
            if (label.equals(c.getString(c.getColumnIndex("label")))) {
                return c;
            }
        }
        throw new AssertionError("no row " + label);
    }

    static int unread(TwoPanesActivity a, String label) {
        Cursor c = group(a, label);
        // The counter as held by the tree's current cursor, so it changes only when the tree
        // reloads its data.
        return c.getInt(c.getColumnIndex("unread_posts"));
    }

    /** Taps the group row, then waits until the post list shows count posts. */
    static void choose(final TwoPanesActivity a, String label, final int count) throws Exception {
        ExpandableListView tree = tree(a);
        // Group index to packed position to flat list position, which differs from the group index
        // once a group above is expanded; the click needs the flat position.
        int pos = tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group(a, label).getPosition()));
        tree.performItemClick(null, pos, tree.getItemIdAtPosition(pos));
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list(a).getCount() == count;
            }
        });
    }

    /** Taps the post list row, then waits until the post pane shows that post. */
    static void tapPost(final TwoPanesActivity a, int pos) throws Exception {
        final ListView list = list(a);
        // Id read before the click so the wait can compare it with the post pane's id.
        final long id = list.getItemIdAtPosition(pos);
        list.performItemClick(null, pos, id);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the pane has both switched to that id and loaded the post object.
                return post(a).getPostId() == id && post(a).getPost() != null;
            }
        });
    }

    static void waitMode(final TwoPanesActivity a, final boolean posts) throws Exception {
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both panes must agree with the asked mode, so a switch that has only half
                // happened keeps the wait going.
                return pane(a, R.id.fragment_right).isHidden() != posts && pane(a, R.id.fragment_left).isHidden() == posts;
            }
        });
    }

    /**
     * Raw status column of one post; readCount counts status 1, which the tests treat as read.
     */
    static int status(long postId) {
        Cursor c = TestData.db().rawQuery("select status from post where _id = ?", new String[]{String.valueOf(postId)});
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    static long readCount() {
        return TestData.longForQuery("select count(*) from post where status = ?", 1);
    }

    /** The options menu as last prepared, after the queued rebuilds have run. */
    static Menu menu(TwoPanesActivity a) throws Exception {
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
        Menu m = shadowOf(a).getOptionsMenu();
        assertNotNull(m);
        return m;
    }

    /** The menu as opening the overflow prepares it again. */
    static Menu overflow(TwoPanesActivity a) throws Exception {
        Menu m = menu(a);
        // Prepares the options panel again with the current menu, so visibility set while
        // preparing is applied once more.
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        return m;
    }

    static boolean visible(Menu m, int id) {
        return m.findItem(id).isVisible();
    }

    /**
     * Depth-first search of the view tree; returns the first AdView found, or null if there is
     * none.
     */
    static AdView ad(View v) {
        if (v instanceof AdView) {
            return (AdView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdView ad = ad(((ViewGroup) v).getChildAt(i));
                if (ad != null) {
                    return ad;
                }
            }
        }
        return null;
    }

    static boolean adShown(TwoPanesActivity a, int paneId) {
        AdView ad = ad(pane(a, paneId).getView());
        // An ad that is missing or not VISIBLE counts as not shown.
        return ad != null && ad.getVisibility() == View.VISIBLE;
    }

    @Test
    public void launcherOpensFeedsModeWithTreeAndList() throws Exception {
        final FeedsActivity launcher = Robolectric.buildActivity(FeedsActivity.class).setup().get();
        // The launcher starts the next screen asynchronously; peeking leaves the intent queued so
        // it can be read below.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(launcher).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TwoPanesActivity.class.getName(), next.getComponent().getClassName());

        TwoPanesActivity a = open(next).get();
        waitMode(a, false);
        assertFalse(pane(a, R.id.fragment_middle).isHidden());
        // The synced data has 6 unread posts in total and 3 in Sample Blog, and the list first
        // shows all 6.
        assertEquals(6, unread(a, "all"));
        assertEquals(3, unread(a, "Sample Blog"));
        assertEquals(6, list(a).getCount());
        // The hidden post pane has its first post ready but does not mark it read.
        assertEquals(0, readCount());
    }

    @Test
    public void feedThenPostOpensPostsModeAndBackRecomputesCounters() throws Exception {
        final TwoPanesActivity a = open(intent(acc)).get();
        choose(a, "Sample Blog", 3);

        // Id taken before the tap so the post's status can be checked afterwards.
        long id = list(a).getItemIdAtPosition(1);
        tapPost(a, 1);
        waitMode(a, true);
        assertEquals(1, list(a).getCheckedItemPosition());
        // The tapped post is marked status 1 at once, but the tree still shows 3 for Sample Blog
        // until feeds mode returns.
        assertEquals(1, status(id));
        assertEquals(1, readCount());
        assertEquals(3, unread(a, "Sample Blog"));

        a.onBackPressed();
        waitMode(a, false);
        // After Back the tree reloads: Sample Blog drops from 3 to 2 and the total from 6 to 5.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unread(a, "Sample Blog") == 2;
            }
        });
        assertEquals(5, unread(a, "all"));
    }

    /**
     * Items that must all be visible in feeds mode.
     */
    private static final int[] FEEDS_ITEMS = {R.id.menu_refresh, R.id.menu_mark, R.id.menu_showing,
            R.id.menu_filter, R.id.menu_sort, R.id.menu_theme, R.id.menu_clear, R.id.menu_accounts,
            R.id.menu_settings, R.id.menu_feedback, R.id.menu_about, R.id.menu_buy};
    /**
     * Items hidden in feeds mode and shown in posts mode.
     */
    private static final int[] POSTS_ITEMS = {R.id.menu_offline, R.id.menu_copy_text, R.id.menu_share_text,
            R.id.menu_share_link, R.id.menu_fit_images, R.id.menu_web_rss, R.id.menu_reload};

    @Test
    public void menuFollowsTheMode() throws Exception {
        TwoPanesActivity a = open(intent(acc)).get();
        assertNotNull(a.getActionBar());
        Menu m = menu(a);
        for (int id : FEEDS_ITEMS) {
            assertTrue(m.findItem(id).getTitle().toString(), visible(m, id));
        }
        for (int id : POSTS_ITEMS) {
            assertFalse(m.findItem(id).getTitle().toString(), visible(m, id));
        }

        tapPost(a, 0);
        waitMode(a, true);
        m = menu(a);
        for (int id : POSTS_ITEMS) {
            assertTrue(m.findItem(id).getTitle().toString(), visible(m, id));
        }
        // In posts mode, refresh, mark and buy stay visible next to the post items, while the rest
        // of the feeds items are hidden.
        for (int id : new int[]{R.id.menu_refresh, R.id.menu_mark, R.id.menu_buy}) {
            assertTrue(visible(m, id));
        }
        for (int id : new int[]{R.id.menu_showing, R.id.menu_filter, R.id.menu_sort, R.id.menu_theme,
                R.id.menu_clear, R.id.menu_accounts, R.id.menu_settings, R.id.menu_feedback, R.id.menu_about}) {
            assertFalse(m.findItem(id).getTitle().toString(), visible(m, id));
        }
        // The offline item's title is the choose_mode and choose_mode_online strings joined by a
        // space.
        assertEquals(a.getString(R.string.choose_mode) + " " + a.getString(R.string.choose_mode_online),
                m.findItem(R.id.menu_offline).getTitle().toString());
    }

    @Test
    public void folderChildFeedAllAndTagFillTheList() throws Exception {
        // A tag on one post of Sample Blog.
        long tag = TestData.cat(acc, "later");
        // Links the lowest-id post to the new tag; TestData.counts is then called so the tag row
        // has its counters.
        ContentValues v = new ContentValues();
        v.put("cat_id", tag);
        v.put("post_id", TestData.longForQuery("select min(_id) from post"));
        v.put("account_id", acc);
        TestData.db().insertOrThrow("post_cat", null, v);
        TestData.counts(acc);

        final TwoPanesActivity a = open(intent(acc)).get();
        choose(a, "Tech", 3);
        ExpandableListView tree = tree(a);
        int tech = group(a, "Tech").getPosition();
        tree.expandGroup(tech);
        // Flat position of the first feed inside Tech, taken while Tech is expanded.
        int child = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(tech, 0));
        // The list is switched to all 6 posts first, so the child click has to bring it back to 3.
        choose(a, "all", 6);
        tree.performItemClick(null, child, tree.getItemIdAtPosition(child));
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list(a).getCount() == 3 && list(a).getItemIdAtPosition(0) != 1;
            }
        });

        // A list of one post opens it at once.
        choose(a, "later", 1);
        waitMode(a, true);
        // The single post of the tag list opens in the post pane right away.
        assertEquals(list(a).getItemIdAtPosition(0), post(a).getPostId());
    }

    @Test
    public void widgetOpensThePostAtItsPosition() throws Exception {
        long blog = TestData.longForQuery("select _id from feed where title = ?", "Sample Blog");
        // Preferences for widget 7, with each key suffixed by the widget id: account, the Sample
        // Blog feed, type feed and unread only.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("account-7", String.valueOf(acc)).putLong("feed-7", blog)
                .putString("type-7", "feed").putBoolean("unread_only-7", true).commit();
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), WidgetActivity.class)
                .putExtra("widgetId", 7).putExtra("pos", 1);
        WidgetActivity widget = Robolectric.buildActivity(WidgetActivity.class, tap).setup().get();
        Intent next = shadowOf(widget).getNextStartedActivity();

        // The widget's started intent goes straight to TwoPanesActivity. It opens in posts mode at
        // position 1 with "Second post", leaves show-all off and marks only that post read.
        final TwoPanesActivity a = Robolectric.buildActivity(TwoPanesActivity.class, next).setup().get();
        waitMode(a, true);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return post(a).getPost() != null;
            }
        });
        assertEquals("Second post", post(a).getPost().title);
        assertEquals(1, list(a).getCheckedItemPosition());
        assertFalse(Global.isShowAll());
        assertEquals(1, readCount());
    }

    @Test
    public void goBackWithoutBackStackEntryStillShowsTheFeeds() throws Exception {
        // Extras that open the screen directly in posts mode at position 0 of the account's whole
        // list, with no back stack entry for feeds mode.
        Intent widget = intent(acc).putExtra("pos", 0).putExtra("parentId", 0L).putExtra("type", "CAT")
                .putExtra("showAll", true).putExtra("showType", "NORMAL").putExtra("sortDesc", true);
        TwoPanesActivity a = open(widget).get();
        waitMode(a, true);

        // Runs the post pane's own back action instead of pressing Back.
        post(a).getActions().back.execute();
        waitMode(a, false);
        assertFalse(pane(a, R.id.fragment_middle).isHidden());
        // The sort item is visible again, so the feeds menu is back.
        assertTrue(visible(menu(a), R.id.menu_sort));
    }

    @Test
    public void filterChangeKeepsTheShownPost() throws Exception {
        final TwoPanesActivity a = open(intent(acc)).get();
        choose(a, "Sample Blog", 3);
        tapPost(a, 0);
        final long id = post(a).getPostId();

        // Reverses the sort order. With 3 posts, the first post in descending order sits at
        // position 2 in ascending order. The pane must keep the same post id and report its new
        // position.
        Global.setSortDesc(false, a);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return post(a).getPostId() == id && post(a).getPosition() == 2;
            }
        });
    }

    @Test
    public void recreatedScreenKeepsTheChosenFeed() throws Exception {
        ActivityController<TwoPanesActivity> c = open(intent(acc));
        choose(c.get(), "Tech", 3);
        // Tech's group index before recreation; it equals the tree's checked flat position as long
        // as no group above Tech is expanded.
        final int tech = group(c.get(), "Tech").getPosition();

        // The activity is destroyed and rebuilt from saved state; c.get() then returns the new
        // instance.
        c.recreate();
        final TwoPanesActivity a = c.get();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tree(a).getCount() > 0 && list(a).getCount() == 3
                        && tree(a).getCheckedItemPosition() == tech;
            }
        });
    }

    @Test
    public void adFollowsTheMode() throws Exception {
        TwoPanesActivity a = open(intent(acc)).get();
        // The ad is in the list pane in feeds mode, in the post pane in posts mode, and back in
        // the list pane after Back.
        assertTrue(adShown(a, R.id.fragment_middle));
        assertFalse(adShown(a, R.id.fragment_right));

        tapPost(a, 0);
        waitMode(a, true);
        assertTrue(adShown(a, R.id.fragment_right));
        assertFalse(adShown(a, R.id.fragment_middle));

        a.onBackPressed();
        waitMode(a, false);
        assertTrue(adShown(a, R.id.fragment_middle));
        assertFalse(adShown(a, R.id.fragment_right));
    }

    @Test
    public void oldBlackThemeSettingOpensDark() throws Exception {
        // Old theme value; reRead loads it into the settings before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("post_theme", "BLACK_WITH_J").commit();
        ValraZo.getSettings().reRead();
        TwoPanesActivity a = open(intent(acc)).get();
        TypedArray colors = a.getTheme().obtainStyledAttributes(new int[]{R.attr.viewBackgroundColor});
        // With that setting, the theme's viewBackgroundColor resolves to black.
        assertEquals(Color.BLACK, colors.getColor(0, 0));
    }
}
