/*
 * Tests the phone post list in Robolectric, using a synced fixture account. Each test resets the
 * test data and builds a SyncedData in setUp, which also keeps the synced account's id. The post
 * screen is reached the way a user reaches it: open builds the feed list for that account, taps a
 * row and returns the controller of the posts activity it started. The tests cover row order and
 * read styling, thumbnails and their disk cache, the result from the post screen, the one-post
 * shortcut, closing on an empty list, the mode menu and thumbnail cleanup. Loading is
 * asynchronous, so most checks poll with TestData.waitFor.
 */
package ru.qualatix.myreader.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.Callable;

import ru.qualatix.common.PostTools;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.db.sync.PostListType;
import ru.qualatix.myreader.feeds.statuses.ChangeStatusTask;
import ru.qualatix.myreader.model.PostStatus;
import ru.qualatix.widgets.OnlineMode;

/** The phone post list. */
@RunWith(RobolectricTestRunner.class)
public class PostsActivityTest {
    /**
     * Fixture stopped in tearDown, and earlier in the thumbnail test to take the server away.
     */
    private SyncedData data;
    /**
     * Id of the fixture's synced account, used in the feeds intent and in status changes.
     */
    private long acc;

    @Before
    public void setUp() throws Exception {
        // Reset comes before the fixture is built, so nothing from an earlier test remains.
        TestData.reset();
        data = new SyncedData();
        acc = data.syncedAccount();
    }

    @After
    public void tearDown() {
        data.stop();
    }

    /** The post list of a feed list row, opened by tapping it. */
    private ActivityController<PostsActivity> open(String row) throws Exception {
        // Rows are labelled "title=count"; going through the feed list makes the posts intent the
        // one that list builds.
        OldFeedsActivity feeds = Lists.openFeeds(Lists.feedsIntent(acc));
        Lists.tap(Lists.list(feeds), row);
        return Lists.openPosts(feeds);
    }

    /**
     * A null typeface counts as not bold, so a row reads as unread only when the BOLD bit is set.
     */
    private static boolean bold(AbsListView list, String title) {
        Typeface face = ((TextView) Lists.row(list, title).findViewById(R.id.list_title)).getTypeface();
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void listShowsPostsNewestFirstWithReadStylesAndThumbnails() throws Exception {
        // The account row, with a count of 6, lists the posts of every feed of the account.
        PostsActivity screen = open(SyncedData.LOGIN + "=6").get();
        final AbsListView list = Lists.list(screen);
        assertEquals(Arrays.asList("Third post", "Second post", "First post", "Podcast: a short tone",
                "A red square", "Hello from the news feed"), Lists.rows(list));
        // Second post starts unread, so its title is bold.
        assertTrue(bold(list, "Second post"));

        // Reading a post (as the post screen does) restyles its row.
        new ChangeStatusTask(acc, TestData.longForQuery("select _id from post where title = ?", "Second post"),
                PostStatus.READ, true, false, false).execute();
        // The status task finishes asynchronously, so poll until the row is restyled; Third post
        // staying bold shows only the changed row moved.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !bold(list, "Second post");
            }
        });
        assertTrue(bold(list, "Third post"));

        // The thumbnail loads in the background and becomes visible when it arrives.
        final ImageView thumb = (ImageView) Lists.row(list, "A red square").findViewById(R.id.list_thumb);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Lists.rows(list);
                return thumb.getVisibility() == View.VISIBLE;
            }
        });
        assertNotNull(thumb.getDrawable());
        // A post without an image keeps its thumbnail view hidden.
        assertEquals(View.GONE, Lists.row(list, "Third post").findViewById(R.id.list_thumb).getVisibility());

        // Without the server the thumbnail comes from the disk cache (a real PNG there: Robolectric's
        // legacy bitmaps do not write one).
        File[] cached = new File(PostTools.getSdHome(), "thumbs").listFiles();
        // Only the red square's thumbnail should be cached.
        assertEquals(1, cached.length);
        // The cached file already exists, so it must be replaced rather than created.
        Files.copy(new File("stubs/sample/images/square.png").toPath(), cached[0].toPath(), StandardCopyOption.REPLACE_EXISTING);
        data.stop();
        // Rebuilt from the same intent with the server stopped, the thumbnail can only come from
        // the cache.
        PostsActivity again = Robolectric.buildActivity(PostsActivity.class, screen.getIntent()).setup().get();
        final AbsListView list2 = Lists.list(again);
        // Rows load asynchronously and must exist before one is looked up by title.
        Lists.waitForRows(list2);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Lists.row(list2, "A red square").findViewById(R.id.list_thumb).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void tapOpensPostAndBackScrollsToTheLastRead() throws Exception {
        // The controller is kept so the test can pause, stop and restart the screen around the
        // post screen.
        ActivityController<PostsActivity> controller = open(SyncedData.LOGIN + "=6");
        PostsActivity screen = controller.get();
        AbsListView list = Lists.list(screen);
        Lists.tap(list, "First post");
        controller.pause().stop();
        ShadowActivity.IntentForResult post = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PostActivity.class.getName(), post.intent.getComponent().getClassName());
        // First post is the third row in newest-first order (Third, Second, First), so its
        // position is 2.
        assertEquals(2, post.intent.getIntExtra("pos", -1));
        assertEquals(TestData.longForQuery("select _id from post where title = ?", "First post"), post.intent.getLongExtra("postId", 0));
        // The account row opens a list of type CAT with parent id 0.
        assertEquals(PostListType.CAT, post.intent.getSerializableExtra("type"));
        assertEquals(0, post.intent.getLongExtra("parentId", -1));

        // On a short screen the last post is out of sight; the post screen reports it as the last one
        // read.
        Lists.layout(screen, 300);
        // At a height of 300 the sixth row, position 5, lies below the visible rows.
        assertTrue(list.getLastVisiblePosition() < 5);
        // The post screen returns position 5; after restart and resume the list must scroll so
        // that row is in view.
        shadowOf(screen).receiveResult(post.intent, Activity.RESULT_OK, new Intent().putExtra("pos", 5));
        controller.restart().resume();
        Lists.layout(screen, 300);
        assertTrue(list.getFirstVisiblePosition() <= 5 && 5 <= list.getLastVisiblePosition());
    }

    @Test
    public void onePostOpensAtOnce() throws Exception {
        PostsActivity screen = open("Sample Blog=3").get();
        // Same list intent plus the onePost flag; the rebuilt screen starts the post screen by
        // itself.
        Intent onePost = new Intent(screen.getIntent()).putExtra("onePost", true);
        screen = Robolectric.buildActivity(PostsActivity.class, onePost).setup().get();
        Lists.waitForRows(Lists.list(screen));
        Intent post = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Position 0 is the newest post, Third post.
        assertEquals(0, post.getIntExtra("pos", -1));
        assertEquals(TestData.longForQuery("select _id from post where title = ?", "Third post"), post.getLongExtra("postId", 0));
    }

    @Test
    public void screenClosesWhenTheListEmpties() throws Exception {
        final PostsActivity screen = open("Sample Blog=3").get();
        // No post is starred: the starred filter leaves the list empty.
        screen.findViewById(R.id.btn_starred_shared).performClick();
        // Finishing happens after the filtered reload comes back empty, so poll for it.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    @Test
    public void modeMenuSavesTheMode() throws Exception {
        PostsActivity screen = open("Sample Blog=3").get();
        // The menu choice goes both to the live settings and to the "online_mode" preference as
        // the enum name.
        shadowOf(screen).clickMenuItem(R.id.mode_offline);
        assertEquals(OnlineMode.OFFLINE, ValraZo.getSettings().getMode());
        assertEquals("OFFLINE", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("online_mode", null));
        shadowOf(screen).clickMenuItem(R.id.mode_wifi);
        assertEquals(OnlineMode.WIFI, ValraZo.getSettings().getMode());
        // Changing the mode does not close the list.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void openingTheListDeletesThumbnailsUntouchedForADay() throws Exception {
        File thumbs = new File(PostTools.getSdHome(), "thumbs");
        thumbs.mkdirs();
        final File old = new File(thumbs, "old.png");
        File fresh = new File(thumbs, "fresh.png");
        old.createNewFile();
        fresh.createNewFile();
        // 25 hours (90,000,000 ms) back is past the one-day limit; fresh keeps its current time
        // and stays.
        old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        // Opening the list starts the cleanup in the background, hence the poll below.
        open("Sample Blog=3");
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !old.exists();
            }
        });
        assertTrue(fresh.exists());
    }
}
