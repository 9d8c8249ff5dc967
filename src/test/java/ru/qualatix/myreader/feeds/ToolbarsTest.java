/*
 * Tests the toolbar buttons of the phone feed list and post list in Robolectric. The sync button
 * is covered as it starts SyncService, shows the running sync and stops it again. Mark-as-read is
 * covered with and without a confirmation, for the whole account or for one list. The show-unread
 * and starred/shared filters are covered too. Each test resets TestData and builds a SyncedData in
 * setUp, which tearDown stops. The icon and label helpers read a button's child views and compare
 * drawable resource ids. confirm presses the positive button of the newest dialog, and unread
 * counts posts whose status is 0.
 */
package ru.qualatix.myreader.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.global.Global;
import ru.qualatix.myreader.global.ShowType;
import ru.qualatix.myreader.system.SyncService;

/** The toolbars of the phone feed and post lists. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarsTest {
    /**
     * Fixture built per test and stopped in tearDown; each test picks its own account from it.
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

    /** The drawable id of the toolbar button's icon. */
    private static int icon(OldFeedsActivity screen, int button) {
        // A toolbar button is a group whose first child is the icon; getCreatedFromResId gives the
        // resource the drawable was loaded from.
        ViewGroup b = (ViewGroup) screen.findViewById(button);
        return shadowOf(((ImageView) b.getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    /** The sync button's label and icon, as "Sync:" plus the icon's drawable id. */
    private static String label(OldFeedsActivity screen) {
        ViewGroup button = (ViewGroup) screen.findViewById(R.id.btn_sync);
        // The second child holds the text, so an idle button yields "Sync:" followed by the id of
        // btn_refresh.
        return ((TextView) button.getChildAt(1)).getText() + ":" + icon(screen, R.id.btn_sync);
    }

    @Test
    public void syncButtonStartsAndStopsTheSyncAndFollowsIt() throws Exception {
        final long acc = data.syncedAccount();
        // A server that accepts and never answers keeps the next sync running.
        final ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The accept thread adds while the finally block iterates, so the list is synchronized and
        // iterated under its lock.
        final List<Socket> held = Collections.synchronizedList(new ArrayList<Socket>());
        new Thread() {
            public void run() {
                try {
                    // The loop ends only when closing the server makes accept throw.
                    while (true) {
                        held.add(silent.accept());
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        }.start();
        // Points the sync at the silent server so the sync connects and then waits.
        System.setProperty("ru.qualatix.greader.server",
                InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort());
        try {
            final OldFeedsActivity screen = Lists.openFeeds(Lists.feedsIntent(acc));
            assertEquals("Sync:" + R.drawable.btn_refresh, label(screen));
            // Clearing earlier starts makes the next started service the one from this click.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            screen.findViewById(R.id.btn_sync).performClick();
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(SyncService.class.getName(), start.getComponent().getClassName());
            assertEquals(acc, start.getLongExtra("accountId", 0));
            // Robolectric only records started services, so the test runs it itself.
            runService(start);
            TestData.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // While the sync hangs, the button shows Stop with the stop icon.
                    return label(screen).equals("Stop:" + R.drawable.btn_stop);
                }
            });
            // A second click stops the sync; the label returns and the service reports it is no
            // longer running.
            screen.findViewById(R.id.btn_sync).performClick();
            TestData.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return label(screen).equals("Sync:" + R.drawable.btn_refresh) && !SyncService.isRunning(acc);
                }
            });
        } finally {
            // Closing the server ends the accept thread; the held connections are closed after it.
            silent.close();
            synchronized (held) {
                for (Socket s : held) {
                    s.close();
                }
            }
        }
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be showing before its button is pressed.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static long unread() {
        // Status 0 is the state these tests count as unread.
        return TestData.longForQuery("select count(1) from post where status = ?", 0);
    }

    @Test
    public void markAllReadAsksThenMarksTheAccount() throws Exception {
        long acc = data.syncedAccount();
        final OldFeedsActivity screen = Lists.openFeeds(Lists.feedsIntent(acc));
        screen.findViewById(R.id.btn_mark_as_read).performClick();
        confirm();
        // Marking the account makes its row show 0, and every feed row drops to 0 as well, for
        // example Sample Blog.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Lists.rows(Lists.list(screen)).get(0).equals(SyncedData.LOGIN + "=0");
            }
        });
        assertEquals(0, unread());
        assertTrue(Lists.rows(Lists.list(screen)).contains("Sample Blog=0"));
    }

    @Test
    public void markListReadMarksOnlyThatListAndClosesIt() throws Exception {
        long acc = data.syncedAccount();
        OldFeedsActivity feeds = Lists.openFeeds(Lists.feedsIntent(acc));
        Lists.tap(Lists.list(feeds), "Sample Blog=3");
        final PostsActivity posts = Lists.openPosts(feeds).get();
        // Marking from a post list affects only that list, and the list closes afterwards.
        posts.findViewById(R.id.btn_mark_as_read).performClick();
        confirm();
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posts.isFinishing();
            }
        });
        long blog = TestData.longForQuery("select _id from feed where title = ?", "Sample Blog");
        // None of Sample Blog's posts stay unread, while 3 unread posts remain in the other feeds.
        assertEquals(0, TestData.longForQuery("select count(1) from post where status = ? and feed_id = ?", 0, blog));
        assertEquals(3, TestData.longForQuery("select count(1) from post where status = ? and feed_id <> ?", 0, blog));
    }

    @Test
    public void markReadWithoutAskingWhenAskToMarkIsOff() throws Exception {
        long acc = data.syncedAccount();
        // commit writes at once, and reRead makes the settings see the change before the screen
        // opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ask_to_mark", false).commit();
        ru.qualatix.myreader.ValraZo.getSettings().reRead();
        OldFeedsActivity screen = Lists.openFeeds(Lists.feedsIntent(acc));
        screen.findViewById(R.id.btn_mark_as_read).performClick();
        // With no question asked, the newest dialog is the progress dialog of the marking.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unread() == 0;
            }
        });
    }

    @Test
    public void showUnreadAndFilterChangeWhatTheListsShow() throws Exception {
        // A fresh account is used so that one post can be starred on the server before the first
        // sync.
        long acc = data.addAccount();
        Lists.tagOnServer(data, acc, "news.rss", 1, "state/com.google/starred");
        SyncedData.sync(acc);
        OldFeedsActivity feeds = Lists.openFeeds(Lists.feedsIntent(acc));
        final AbsListView list = Lists.list(feeds);
        // Unread only: the tag without unread posts goes.
        feeds.findViewById(R.id.btn_showing).performClick();
        assertFalse(Global.isShowAll());
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Lists.rows(list).contains("broadcast-friends=0");
            }
        });
        assertEquals(R.drawable.i_showing_unread, icon(feeds, R.id.btn_showing));
        // Starred: only the rows that hold the starred post, counting it.
        feeds.findViewById(R.id.btn_starred_shared).performClick();
        // The filter button cycles NORMAL, STARRED, SHARED and back to NORMAL, one step per click.
        assertEquals(ShowType.STARRED, Global.getType());
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Lists.rows(list).equals(Arrays.asList(SyncedData.LOGIN + "=1", "Tech=1"));
            }
        });
        assertEquals(R.drawable.i_sstarred_shared, icon(feeds, R.id.btn_starred_shared));
        // Starred and shared lists show all their posts, read or not.
        assertFalse(feeds.findViewById(R.id.btn_showing).isEnabled());
        assertEquals(R.drawable.i_showing_all, icon(feeds, R.id.btn_showing));
        Lists.tap(list, SyncedData.LOGIN + "=1");
        PostsActivity posts = Lists.openPosts(feeds).get();
        // Under the starred filter the account row lists only the starred post.
        assertEquals(Arrays.asList("Podcast: a short tone"), Lists.rows(Lists.list(posts)));
        // Shared: nothing is shared.
        feeds.findViewById(R.id.btn_starred_shared).performClick();
        assertEquals(ShowType.SHARED, Global.getType());
        // Nothing is shared, so the list empties.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Lists.rows(list).isEmpty();
            }
        });
        assertEquals(R.drawable.i_starred_sshared, icon(feeds, R.id.btn_starred_shared));
        feeds.findViewById(R.id.btn_starred_shared).performClick();
        assertEquals(ShowType.NORMAL, Global.getType());
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Lists.rows(list).contains("Sample Blog=3");
            }
        });
        // Back in NORMAL, the showing button is enabled again and keeps its unread choice.
        assertTrue(feeds.findViewById(R.id.btn_showing).isEnabled());
        assertEquals(R.drawable.i_showing_unread, icon(feeds, R.id.btn_showing));
    }

    /** Runs the sync service as the system does for a started intent. */
    private static void runService(Intent start) {
        // Creates the service and delivers the intent with flags 0 and start id 1, as a first
        // start would.
        Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
    }
}
