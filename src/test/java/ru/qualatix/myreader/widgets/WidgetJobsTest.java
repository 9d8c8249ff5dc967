/*
 * Runs the home-screen widget flows the way a launcher and a user start them, with WidgetHost
 * standing in for the launcher. The tests cover the configuration screen, which stores a widget's
 * account, folder, label and unread flag under keys ending in its widget id. They cover the phone
 * widget's taps, which open the app or start and cancel SyncService, and the tablet list, whose
 * rows open TwoPanesActivity through WidgetActivity. They also cover the broadcast protocol under
 * the HPP prefix, where the launcher queries a content URI and clicks a position. The last test
 * checks that a sync and a mark-as-read notify that URI. Each test starts from a reset store, a
 * new SyncedData and a new host; tearDown stops the SyncedData.
 */
package ru.qualatix.myreader.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.feeds.FeedsActivity;
import ru.qualatix.myreader.feeds.OldFeedsActivity;
import ru.qualatix.myreader.feeds.PostActivity;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.newimpl.twopane.TwoPanesActivity;
import ru.qualatix.myreader.system.SyncService;
import ru.qualatix.myreader.widgets.honeycomb.PostsHoneycombWidget;

/** The home-screen widget jobs, each from where the launcher or the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    /**
     * Prefix of the actions and extras of the scrollable-list protocol between the launcher and
     * the app.
     */
    private static final String HPP = "mobi.intuitit.android.hpp.";
    private SyncedData data;
    private WidgetHost host;

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        data = new SyncedData();
        // A new host per test; its constructor makes every update recreate the widget views.
        host = new WidgetHost();
    }

    @After
    public void tearDown() {
        data.stop();
    }


    /**
     * Drives the configuration screen end to end and checks the preferences it stores and the
     * result it returns.
     */
    @Test
    public void configureStoresAccountFolderAndUnreadOnlyUnderWidgetId() throws Exception {
        data.syncedAccount();
        // A second account with one folder, one feed and one unread post, so the account list
        // shows two entries and the folder picker has a Science row.
        long other = TestData.account("other@example.test", false);
        long folder = TestData.cat(other, "Science");
        TestData.post(TestData.feed(other, "Space", folder), "s1", false, 1000);
        TestData.counts(other);
        int id = host.add(PostsWidget.class, R.layout.posts_widget);

        final ConfigurationActivity conf = Robolectric.buildActivity(ConfigurationActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        final ListPreference account = (ListPreference) conf.findPreference("account-" + id);
        // The account entries fill in after the screen is set up, so the test waits for both.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return account.getEntries().length == 2;
            }
        });
        WidgetHost.tap(conf, account);
        // Item 1 is the second account, which the stored account id confirms below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Tapping the checkbox flips unread_only, so the stored value must read false even though
        // the read defaults to true.
        WidgetHost.tap(conf, conf.findPreference("unread_only-" + id));
        WidgetHost.tap(conf, conf.findPreference("feed-" + id));

        // The feed preference starts FeedDialogPreference for a result; its intent is taken from
        // the shadow so the dialog can be built with it.
        Intent pick = shadowOf(conf).getNextStartedActivityForResult().intent;
        final FeedDialogPreference dialog = Robolectric.buildActivity(FeedDialogPreference.class, pick)
                .setup().get();
        final ExpandableListView list = (ExpandableListView) dialog.findViewById(android.R.id.list);
        // Rows appear only after measure and layout, so each poll lays the list out again.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list.measure(0, 0);
                list.layout(0, 0, 480, 800);
                return list.getChildCount() > 0;
            }
        });
        // Taps the row whose label is Science, so the pick does not depend on row order.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Science".equals(((TextView) row.findViewById(R.id.list_label)).getText().toString())) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
            }
        }
        assertTrue(dialog.isFinishing());
        // The two activities are built apart, so the dialog's result is handed to the
        // configuration screen by hand.
        shadowOf(conf).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(conf);
        assertEquals("" + other, p.getString("account-" + id, null));
        assertEquals(folder, p.getLong("feed-" + id, 0));
        // CAT with the folder id and label shows a folder was picked; a feed stores FEED, as the
        // tablet test configures.
        assertEquals("CAT", p.getString("type-" + id, null));
        assertEquals("Science", p.getString("label-" + id, null));
        assertFalse(p.getBoolean("unread_only-" + id, true));
        // The launcher gets RESULT_OK with the widget id back, the result a widget configuration
        // activity returns.
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        assertEquals(id, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(conf.isFinishing());

        // No system update follows a configuration: the phone widget is drawn for its account at once.
        host.clearServices();
        host.tap(id, R.id.widget_refresh);
        // The refresh tap syncs the account just chosen, not the first synced one.
        assertEquals(other, shadowOf(host.app).getNextStartedService().getLongExtra("accountId", 0));
        assertEquals(FeedsActivity.class.getName(), host.tap(id, R.id.widget_label).getComponent().getClassName());
    }

    /**
     * Phone widget: the label and icon open the app, and refresh starts a sync and then cancels
     * it, with the icon following.
     */
    @Test
    public void phoneWidgetOpensAppAndRefreshStartsAndStopsSync() throws Exception {
        final long acc = data.syncedAccount();
        final int id = host.add(PostsWidget.class, R.layout.posts_widget);
        // Parent 0 with CAT and unread-only on; the update then draws the widget for this account.
        host.configure(id, acc, 0, "CAT", true);
        host.update(id);

        assertEquals(R.drawable.btn_refresh, host.icon(id));
        // Both views must open FeedsActivity with FLAG_ACTIVITY_NEW_TASK, which Android requires
        // when an activity starts outside an activity context.
        for (int v : new int[]{R.id.widget_label, R.id.widget_icon}) {
            Intent open = host.tap(id, v);
            assertEquals(FeedsActivity.class.getName(), open.getComponent().getClassName());
            assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }

        host.clearServices();
        host.tap(id, R.id.widget_refresh);
        Intent start = shadowOf(host.app).getNextStartedService();
        assertEquals(SyncService.class.getName(), start.getComponent().getClassName());
        assertEquals(acc, start.getLongExtra("accountId", 0));
        // Robolectric only records the start, so the service is created and started by hand to
        // make the sync run.
        Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
        // The icon turns to stop while the sync runs, which tells the next tap to cancel.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return host.icon(id) == R.drawable.btn_stop;
            }
        });

        // The second tap cancels; the wait ends once SyncService reports the account as not
        // running.
        host.tap(id, R.id.widget_refresh);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !SyncService.isRunning(acc);
            }
        });
        ShadowLooper.idleMainLooper();
        // The cancel must not queue another SyncService start.
        assertNull(shadowOf(host.app).getNextStartedService());
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        boolean cancelled = false;
        // The cancel goes out as a broadcast carrying the account id; any match in the history is
        // enough.
        for (Intent i : sent) {
            cancelled |= "ru.qualatix.myreader.SyncCancelIntent".equals(i.getAction())
                    && i.getLongExtra("accountId", 0) == acc;
        }
        assertTrue(cancelled);
        assertEquals(R.drawable.btn_refresh, host.icon(id));
    }

    /**
     * The xlarge-land qualifier selects tablet resources, where the widget's list is a collection
     * view.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletListShowsFeedPostsAndRowOpensTwoPanesAtThatPost() throws Exception {
        long acc = data.syncedAccount();
        long blog = TestData.longForQuery("select _id from feed where title = ?", "Sample Blog");
        int id = host.add(PostsHoneycombWidget.class, R.layout.honeycomb_posts_widget);
        // Configured for one feed with unread-only off, so every post of the blog is listed.
        host.configure(id, acc, blog, "FEED", false);
        host.update(id);

        // Laid out by hand so the list builds child rows that can be read.
        ListView list = (ListView) host.view(id, R.id.widget_list_msgs_layout);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The expected rows are the blog's posts, newest first, with their title and publish time.
        Cursor posts = TestData.db().rawQuery(
                "select _id, title, published from post where feed_id = ? order by published desc",
                new String[]{String.valueOf(blog)});
        assertEquals(posts.getCount(), list.getAdapter().getCount());
        // The time column shows hours and minutes first, then day and month.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm, dd/MM");
        for (int i = 0; posts.moveToNext(); i++) {
            View row = list.getChildAt(i);
            assertEquals(posts.getString(1), text(row, R.id.widget_list_data_text));
            assertEquals("Sample Blog", text(row, R.id.widget_list_data_feed));
            assertEquals(time.format(new Date(posts.getLong(2))), text(row, R.id.widget_list_data_time));
            // Each row's item id is the post's local id.
            assertEquals(posts.getLong(0), list.getAdapter().getItemId(i));
        }
        posts.close();

        // Robolectric's list adapter applies rows without the collection flag a launcher sets, so
        // the tapped row is applied again here as the launcher applies it.
        RemoteViews rowViews = (RemoteViews) list.getAdapter().getItem(1);
        rowViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        rowViews.reapply(host.app, list.getChildAt(1));
        // Taps the second row, position 1, which must reach TwoPanesActivity as pos.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        ShadowLooper.idleMainLooper();
        Intent tap = shadowOf(host.app).getNextStartedActivity();
        assertEquals(WidgetActivity.class.getName(), tap.getComponent().getClassName());

        // WidgetActivity is only created; the test checks that it forwards to TwoPanesActivity and
        // finishes.
        WidgetActivity widgetActivity = Robolectric.buildActivity(WidgetActivity.class, tap).create().get();
        Intent panes = shadowOf(widgetActivity).getNextStartedActivity();
        assertEquals(TwoPanesActivity.class.getName(), panes.getComponent().getClassName());
        assertEquals(acc, ((Account) panes.getSerializableExtra("account")).id);
        assertEquals(blog, panes.getExtras().getLong("parentId"));
        assertEquals("FEED", panes.getStringExtra("type"));
        // pos 1 is the position tapped above; the remaining extras echo the widget's FEED setup
        // with the list sorted newest first.
        assertEquals(1, panes.getIntExtra("pos", -1));
        assertTrue(panes.getBooleanExtra("showAll", false));
        assertEquals("NORMAL", panes.getStringExtra("showType"));
        assertTrue(panes.getBooleanExtra("sortDesc", false));
        assertFalse(panes.getBooleanExtra("pro", true));
        assertTrue(widgetActivity.isFinishing());
    }

    /**
     * Returns the text of one TextView in a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The launcher's answer to ACTION_READY: the list intent the app broadcast last. */
    private Intent ready(int id) {
        // The main looper is idled so the app's receiver answers before the history is read.
        host.app.sendBroadcast(new Intent(HPP + "ACTION_READY").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ShadowLooper.idleMainLooper();
        Intent start = null;
        // Keeps the last SCROLL_WIDGET_START in the history, since earlier ones may be there too;
        // null if none was sent.
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if ((HPP + "ACTION_SCROLL_WIDGET_START").equals(i.getAction())) {
                start = i;
            }
        }
        return start;
    }

    /** The launcher's query of the list it was given. */
    private Cursor query(Intent start) {
        // Queries exactly as the launcher does: the URI and selection from the start intent, with
        // no projection, arguments or order.
        return host.app.getContentResolver().query(Uri.parse(start.getStringExtra(HPP + "EXTRA_DATA_URI")),
                null, start.getStringExtra(HPP + "EXTRA_SELECTION"), null, null);
    }

    /**
     * The launcher list protocol: ACTION_READY gets a start intent whose URI lists posts, and
     * ACTION_ITEM_CLICK opens the post at that position.
     */
    @Test
    public void launcherListProtocolGivesPostsAndItemClickOpensPost() throws Exception {
        long acc = data.syncedAccount();
        int id = host.add(PostsWidget.class, R.layout.posts_widget);
        // Unread-only is off, so the rows must be all posts of the account.
        host.configure(id, acc, 0, "CAT", false);

        Intent start = ready(id);
        assertEquals(id, start.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(R.id.widget_list_msgs_layout, start.getIntExtra(HPP + "EXTRA_VIEW_ID", 0));
        assertEquals(R.layout.posts_widget_item, start.getIntExtra(HPP + "EXTRA_ITEM_LAYOUT_ID", 0));
        // One content URI per widget id, so each widget queries its own list.
        assertEquals("content://ru.qualatix.myreader.db/wpost_items/" + id,
                start.getStringExtra(HPP + "EXTRA_DATA_URI"));
        // The two arrays pair up: views[k] shows the cursor column at columns[k].
        int[] columns = start.getIntArrayExtra(HPP + "EXTRA_CURSOR_INDICES");
        int[] views = start.getIntArrayExtra(HPP + "EXTRA_VIEW_IDS");
        Cursor rows = query(start);
        // The expected order is all posts newest first, with each post's feed title.
        Cursor posts = TestData.db().rawQuery(
                "select p.title, f.title from post p join feed f on f._id = p.feed_id"
                + " order by p.published desc", null);
        assertEquals(posts.getCount(), rows.getCount());
        // Row 2 is compared, so a match cannot come from the first row alone.
        rows.moveToPosition(2);
        posts.moveToPosition(2);
        assertEquals(R.id.widget_list_data_text, views[0]);
        assertEquals(posts.getString(0), rows.getString(columns[0]));
        assertEquals(R.id.widget_list_data_feed, views[1]);
        assertEquals(posts.getString(1), rows.getString(columns[1]));
        assertEquals(R.id.widget_list_data_time, views[2]);
        // Only the shape of the time is checked, hours and minutes then day and month, not its
        // value.
        assertTrue(rows.getString(columns[2]).matches("\\d\\d:\\d\\d, \\d\\d/\\d\\d"));
        rows.close();
        posts.close();

        // A click on position 2 of the list, as the launcher reports it.
        host.app.sendBroadcast(new Intent(HPP + "ACTION_ITEM_CLICK")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(HPP + "EXTRA_ITEM_POS", 2));
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(WidgetPostActivity.class.getName(), open.getComponent().getClassName());
        // WidgetPostActivity is only created; it must forward to PostActivity with the same
        // position and list setup, then finish.
        WidgetPostActivity widgetPost = Robolectric.buildActivity(WidgetPostActivity.class, open).create().get();
        Intent post = shadowOf(widgetPost).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(acc, post.getExtras().getLong("accountId"));
        assertEquals(0, post.getExtras().getLong("parentId"));
        assertEquals(PostListType.CAT, post.getSerializableExtra("type"));
        assertEquals(2, post.getIntExtra("pos", -1));
        assertTrue(post.getBooleanExtra("showAll", false));
        assertEquals(ShowType.NORMAL, post.getSerializableExtra("showType"));
        assertTrue(post.getBooleanExtra("sortDesc", false));
        assertTrue(widgetPost.isFinishing());
    }

    /**
     * The widget's list URI is notified after a sync and after posts are marked read; the refresh
     * tap sends a Sync broadcast only after the sync.
     */
    @Test
    public void widgetsRedrawAfterSyncAndAfterPostsMarkedRead() throws Exception {
        final long acc = data.syncedAccount();
        // On a phone the widget gets its first update before it is configured.
        int id = host.add(PostsWidget.class, R.layout.posts_widget);
        // Configured after the first update, as the existing note says; the widget is not redrawn
        // here.
        host.configure(id, acc, 0, "CAT", true);
        host.tap(id, R.id.widget_refresh);
        // This refresh tap must send no Sync broadcast; sentSync also clears the history, so the
        // check after the sync sees only later broadcasts.
        assertFalse(sentSync());

        // A launcher with scrollable widgets lists the widget's posts and watches them.
        Intent start = ready(id);
        Cursor rows = query(start);
        assertTrue(rows.getCount() > 0);
        // An AtomicInteger, because the observer has no Handler, so onChange runs on whatever
        // thread sends the notification.
        final AtomicInteger changes = new AtomicInteger();
        host.app.getContentResolver().registerContentObserver(
                Uri.parse(start.getStringExtra(HPP + "EXTRA_DATA_URI")), false, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes.incrementAndGet();
                    }
                });

        // The sync must notify the widget's URI; the wait ends on the first change.
        SyncedData.sync(acc);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return changes.get() > 0;
            }
        });
        host.tap(id, R.id.widget_refresh);
        // After the sync the same tap does send a Sync broadcast.
        assertTrue(sentSync());

        // Resets the count so that only the mark-as-read change ends the next wait.
        changes.set(0);
        // The phone's feed list, as the widget label opens it.
        Activity feeds = Robolectric.buildActivity(OldFeedsActivity.class, new Intent()
                .putExtra("account", ValraZo.getReadDao().getAccount(acc))).setup().get();
        // Mark-as-read asks for confirmation first; the positive button below confirms it.
        feeds.findViewById(R.id.btn_mark_as_read).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return changes.get() > 0;
            }
        });
        rows.requery();
        // With every post read, the unread-only list is empty.
        assertEquals(0, rows.getCount());
        rows.close();
    }

    /**
     * Reports any Sync broadcast since the last clear, then clears the history, so each call sees
     * only what was sent after the one before it.
     */
    private boolean sentSync() {
        boolean sent = false;
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            sent |= "ru.qualatix.myreader.Sync".equals(i.getAction());
        }
        shadowOf(host.app).clearBroadcastIntents();
        return sent;
    }
}
