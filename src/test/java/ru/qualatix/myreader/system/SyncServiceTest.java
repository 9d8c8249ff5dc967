/*
 * Runs whole syncs of a sample account against the stub Reader server that SyncedData holds. The
 * tests then check the local post table, the server's tags, files under the SD home, toasts,
 * notifications and broadcasts. Each test starts from TestData.reset and a new SyncedData, which
 * tearDown stops. The server's content is changed in one of two ways: by rewriting files under
 * data.folder, or through a logged-in GoogleReader client from SyncSteps. Local status changes go
 * through ChangeStatusTask and are awaited before the next sync, and preferences are committed
 * before the sync they should affect.
 */
package ru.qualatix.myreader.system;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Callable;

import ru.qualatix.common.PostTools;
import ru.qualatix.greader.GoogleReader;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.feeds.OldFeedsActivity;
import ru.qualatix.myreader.feeds.statuses.ChangeStatusTask;
import ru.qualatix.myreader.model.Cat;
import ru.qualatix.myreader.model.Feed;
import ru.qualatix.myreader.model.Post;
import ru.qualatix.myreader.model.PostStatus;

/** Syncing an account with the stub Reader server: now, its local changes, cancel, downloads. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    /**
     * Stream id of the server's reading list, used to count items that carry a given state tag.
     */
    private static final String READING_LIST = "user/-/state/com.google/reading-list";

    /**
     * Built new for every test; its server and folder are the ones that edit and the syncs work
     * on.
     */
    private SyncedData data;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The reset runs before the SyncedData is built, so each test's account and server content
        // start from the sample.
        TestData.reset();
        data = new SyncedData();
    }

    @After
    public void tearDown() {
        // Ends the SyncedData made in setUp, so the next test builds its own.
        data.stop();
    }

    /**
     * Returns an editor only; callers must commit it themselves, as each test does before syncing.
     */
    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /** Rewrites a file of the server's copy of the sample. */
    private void edit(String path, String from, String to) throws Exception {
        // Paths are relative to data.folder, the copy of the sample that the stub server serves.
        File f = new File(data.folder, path);
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // A missing pattern fails the test here, instead of leaving the file unchanged and letting
        // later asserts fail for an unclear reason.
        assertTrue(s.contains(from));
        // String.replace swaps every occurrence of from, not only the first.
        Files.write(f.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    private void change(long accountId, String title, PostStatus status) throws Exception {
        // The post must already be stored locally, because postId fails with an AssertionError
        // when no row has the title.
        final long post = SyncSteps.postId(title);
        final String column = status.clientStatusField;
        new ChangeStatusTask(accountId, post, status, true, true, false).execute();
        // Polls until the post's column named by status.clientStatusField reads 1, so a following
        // sync starts only after the change is stored.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SyncSteps.postColumn(post, column) == 1;
            }
        });
    }

    /**
     * First sync from the toolbar button, then a second sync that picks up a new item and a read
     * mark made on the server.
     */
    @Test
    public void syncNowFromToolbarBringsServerStateAndLaterChanges() throws Exception {
        prefs().putString("max_post_age", "0").commit();
        long id = data.addAccount();
        // With last_updated set, opening the screen starts no sync of its own, so the only sync is
        // the one the button asks for.
        SyncSteps.markSynced(id);
        GoogleReader server = SyncSteps.reader();
        // The star is set on the server before anything is stored locally, so the sync has to
        // bring it down (checked as starred_status below).
        server.editTag(asList(SyncSteps.serverPost(server, "Second post")), PostStatus.STARRED.addStatusGoogleTag, null);
        ActivityController<OldFeedsActivity> screen = SyncSteps.feedScreen(id);

        screen.get().findViewById(R.id.btn_sync).performClick();
        // runStartedSyncs runs every queued SyncService start and returns their account ids, so
        // this proves the click asked for exactly one sync, for this account.
        assertEquals(asList(id), SyncSteps.runStartedSyncs());
        // The screen's rows change after the sync ends, so the test waits for the Tech row instead
        // of reading it at once.
        SyncSteps.waitForRow(screen.get(), "Tech=3");
        assertTrue(SyncSteps.rows(screen.get()).contains("Sample Blog=3"));
        assertEquals(6, TestData.count("post"));
        assertEquals(1, SyncSteps.postColumn("Second post", "starred_status"));
        assertEquals("6 unread posts are waiting. Time for a cup of coffee!", ShadowToast.getTextOfLatestToast());

        // Puts a new item with its own guid in front of the existing items of the news feed, after
        // the first sync.
        edit("feeds/news.rss", "<item>", "<item><title>Fresh news</title><guid>sample-news-4</guid>"
                + "<pubDate>Thu, 04 Jan 2024 12:00:00 GMT</pubDate></item>\n    <item>");
        server.editTag(asList(SyncSteps.serverPost(server, "First post")), PostStatus.READ.addStatusGoogleTag,
                PostStatus.READ.removeStatusGoogleTag);
        // With the screen paused, the second sync's message is checked in its notification rather
        // than in a toast.
        screen.pause();
        SyncedData.sync(id);
        // The 6 posts of the first sync plus Fresh news give 7.
        assertEquals(7, TestData.count("post"));
        assertEquals(0, SyncSteps.postColumn("Fresh news", "status"));
        // The read mark made on the server lands in both the client status and server_status.
        assertEquals(1, SyncSteps.postColumn("First post", "status"));
        assertEquals(1, SyncSteps.postColumn("First post", "server_status"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id SyncService derives for this account. Its text
        // still says 6: of the 7 posts, First post is now read.
        assertEquals("6 unread posts are waiting. Time for a cup of coffee!",
                shadowOf(shadowOf(nm).getNotification(SyncService.getSyncSuccessNotificationId(id))).getContentText());
    }

    /**
     * Four local status changes, one per kind, must reach the server on the next sync and be
     * marked as sent locally.
     */
    @Test
    public void localChangesGoUpOnNextSync() throws Exception {
        prefs().putString("max_post_age", "0").commit();
        long id = data.syncedAccount();
        change(id, "A red square", PostStatus.READ);
        change(id, "First post", PostStatus.STARRED);
        change(id, "Second post", PostStatus.LIKED);
        change(id, "Third post", PostStatus.SHARED);

        SyncedData.sync(id);
        GoogleReader server = SyncSteps.reader();
        // Each row gives a post title, the suffix of its server state tag and the local column
        // that records the upload.
        for (String[] s : new String[][]{{"A red square", "read", "server_status"},
                {"First post", "starred", "server_starred_status"}, {"Second post", "like", "server_liked_status"},
                {"Third post", "broadcast", "server_shared_status"}}) {
            // The tag's stream on the server must hold this post's googleId and nothing else (up
            // to 10 ids are fetched).
            assertEquals(s[1], asList(SyncSteps.serverPost(server, s[0]).googleId),
                    server.getIds("user/-/state/com.google/" + s[1], 10, null, null));
            assertEquals(s[1], 1, SyncSteps.postColumn(s[0], s[2]));
        }
        // A red square's read mark is among the five reading-list items the server now counts as
        // read.
        assertEquals(5, server.getCount(READING_LIST, PostStatus.READ.addStatusGoogleTag));
    }

    /**
     * A second tap on the sync button while the sync is blocked must cancel it and leave nothing
     * behind.
     */
    @Test
    public void cancelStopsRunningSync() throws Exception {
        final long id = data.addAccount();
        // Marked synced so that opening the screen starts no sync of its own; the account has no
        // posts yet.
        SyncSteps.markSynced(id);
        ActivityController<OldFeedsActivity> screen = SyncSteps.feedScreen(id);
        screen.get().findViewById(R.id.btn_sync).performClick();
        Intent start = SyncSteps.nextStartedSync();
        ServiceController<SyncService> service;
        // The server answers nothing until the cancel is through.
        synchronized (data.server) {
            // The service is built and started by hand inside the lock, because Robolectric only
            // records the start intent.
            service = Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
            TestData.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return sent("ru.qualatix.myreader.SyncStart");
                }
            });
            // The same button, tapped while the sync runs, acts as cancel; the wait below ends
            // once SyncService reports the account as not running.
            screen.get().findViewById(R.id.btn_sync).performClick();
            TestData.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !SyncService.isRunning(id);
                }
            });
        }
        // Even a cancelled sync sends SyncComplete.
        assertTrue(sent("ru.qualatix.myreader.SyncComplete"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The wake lock taken for the sync must be released after the cancel.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        // The server never answered before the cancel, so no post was stored.
        assertEquals(0, TestData.count("post"));
    }

    /**
     * Scans every broadcast recorded since the test began, so a match sent earlier in the test
     * still counts.
     */
    private boolean sent(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first sync downloads enclosures, images and full pages; dropping a feed later removes
     * its posts' folders along with the posts.
     */
    @Test
    public void downloadsSaveFilesOfNewPostsAndCleanupRemovesThemWithTheirPosts() throws Exception {
        // Committed before the account is synced, so the first sync already downloads. ORIGINAL
        // selects the full-text source.
        prefs().putBoolean("load_images", true).putBoolean("load_audio_podcasts", true)
                .putBoolean("load_content_new", true).putString("full_text_service", "ORIGINAL").commit();
        long id = data.syncedAccount();
        // Each post's downloads live in a folder named by its local post id under this SD home.
        File home = PostTools.getSdHome();
        long podcast = SyncSteps.postId("Podcast: a short tone");
        long square = SyncSteps.postId("A red square");
        long hello = SyncSteps.postId("Hello from the news feed");
        long blog = SyncSteps.postId("First post");

        assertEquals(16, new File(home, podcast + "/tone.mp3").length());
        assertEquals(1, SyncSteps.postColumn("Podcast: a short tone", "enclosure_loaded"));
        String[] images = new File(home, String.valueOf(square)).list();
        // The expected image file name comes from PostTools.getFileName on the absolute image URL,
        // so the assertion follows whatever naming that method uses.
        assertTrue(asList(images).toString(), asList(images).contains(
                PostTools.getFileName(data.server.getBaseUrl() + "/files/images/square.png", 3)));
        assertEquals(3, SyncSteps.postColumn("A red square", "images_loaded"));
        String page = new String(Files.readAllBytes(new File(home, hello + "/post.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("The first item of the news feed, in full."));
        assertEquals(1, SyncSteps.postColumn("Hello from the news feed", "content_loaded"));

        // Removing the news feed's xmlUrl from the OPML drops that feed on the next sync, and with
        // it the podcast and square posts and their folders.
        edit("subscriptions.opml", "xmlUrl=\"{base}/files/feeds/news.rss\"", "");
        SyncedData.sync(id);
        assertFalse(new File(home, String.valueOf(podcast)).exists());
        assertFalse(new File(home, String.valueOf(square)).exists());
        // The blog's saved page survives, so the cleanup removed only the dropped feed's files.
        assertTrue(new File(home, blog + "/post.html").isFile());
    }

    /** An image that fails marks every post that shows it as loaded with errors, not only the first. */
    @Test
    public void failedImageMarksEachPostShowingIt() throws Exception {
        // Only image loading is on here, so a failed image is the only download result being
        // checked.
        prefs().putBoolean("load_images", true).commit();
        // Points the red square's image at a path the test expects to fail.
        edit("feeds/news.rss", "images/square.png", "images/none.png");
        // Puts the same failing image into the post that had the bold text; the asserts below show
        // this is the podcast post.
        edit("feeds/news.rss", "<b>one second</b>", "<img src=\"{base}/files/images/none.png\"/>");
        data.syncedAccount();
        // -1 in images_loaded marks a post whose images loaded with errors.
        assertEquals(-1, SyncSteps.postColumn("A red square", "images_loaded"));
        assertEquals(-1, SyncSteps.postColumn("Podcast: a short tone", "images_loaded"));
    }

    /** Old read posts go, unless they are starred and keep_starred is on (the default). */
    @Test
    public void oldReadPostsAreDeletedButStarredKept() throws Exception {
        // No max_post_age is set here, so the setting keeps its default.
        long id = data.syncedAccount();
        // Starred locally before the server marks it read, so keep_starred applies when the sync
        // cleans up.
        change(id, "A red square", PostStatus.STARRED);
        GoogleReader server = SyncSteps.reader();
        server.editTag(asList(SyncSteps.serverPost(server, "A red square"), SyncSteps.serverPost(server, "First post")),
                PostStatus.READ.addStatusGoogleTag, PostStatus.READ.removeStatusGoogleTag);
        SyncedData.sync(id);
        assertEquals(1, SyncSteps.postColumn("A red square", "status"));
        // Of the 6 sample posts only First post, read and not starred, is deleted, which leaves 5.
        assertEquals(5, TestData.count("post"));
    }

    /** A reading list longer than the unread maximum keeps the newest posts up to it. */
    @Test
    public void unreadPostsAreKeptUpToTheMaximum() throws Exception {
        StringBuilder items = new StringBuilder();
        // Each extra gets its own guid and a pubDate second from i: for example, i = 75 gives
        // 10:01:15.
        for (int i = 0; i < 100; i++) {
            items.append(String.format("<item><title>Extra %d</title><guid>extra-%d</guid>"
                    + "<pubDate>Fri, 05 Jan 2024 10:%02d:%02d GMT</pubDate></item>\n    ", i, i, i / 60, i % 60));
        }
        // The extras go in front of the feed's first item, so together with the sample's own posts
        // there are more than 100 unread.
        edit("feeds/news.rss", "<item>", items + "<item>");
        prefs().putString("max_unread_posts", "100").commit();
        data.syncedAccount();
        // Exactly the 100 allowed by max_unread_posts remain.
        assertEquals(100, TestData.count("post"));
    }

    /** The list thumbnail is the first image of the summary, whichever quotes its src has. */
    @Test
    public void singleQuotedImageBecomesThumbnail() throws Exception {
        // Only the quote style of the src changes, so the thumbnail must come out the same as with
        // double quotes.
        edit("feeds/news.rss", "<img src=\"{base}/files/images/square.png\"", "<img src='{base}/files/images/square.png'");
        data.syncedAccount();
        // The stored image is the absolute URL, the {base} placeholder resolved to the stub
        // server's base URL.
        assertEquals(data.server.getBaseUrl() + "/files/images/square.png", android.database.DatabaseUtils.stringForQuery(
                TestData.db(), "select image from post where title = ?", new String[]{"A red square"}));
    }

    /** Entries land with the state tags the server gives them, shared ones too. */
    @Test
    public void serverEntriesLandWithTheirStates() throws Exception {
        // The account is added but never synced, so the local post exists only through updatePosts
        // below.
        long id = data.addAccount();
        GoogleReader server = SyncSteps.reader();
        Post square = SyncSteps.serverPost(server, "A red square");
        // Applies each status's add tag (and its remove tag) to the square on the server, so the
        // entry carries every state.
        for (PostStatus s : PostStatus.values()) {
            server.editTag(asList(square), s.addStatusGoogleTag, s.removeStatusGoogleTag);
        }
        // Calls the sync DAO directly with the item fetched by its long-form id and with empty
        // feed and category maps, instead of running a full sync.
        ValraZo.getSyncDao().updatePosts(id, server.getItemContents(asList("tag:google.com,2005:reader/item/" + square.googleId)),
                new HashMap<String, Feed>(), new HashMap<String, Cat>(), true);
        for (PostStatus s : PostStatus.values()) {
            // Every PostStatus's client column must read 1; the status name labels a failing
            // assert.
            assertEquals(s.name(), 1, SyncSteps.postColumn("A red square", s.clientStatusField));
        }
    }
}
