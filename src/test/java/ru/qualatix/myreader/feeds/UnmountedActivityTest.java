/*
 * Checks that while external storage is unmounted, opening the feed list or a post list finishes
 * that screen and starts UnmountedActivity, whose OK button finishes it. Once it has been
 * dismissed from a post list, a later post list finishes without starting it again. setUp resets
 * the test data and clears the static closed flag, so each test starts with the screen allowed to
 * show.
 */
package ru.qualatix.myreader.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.TestData;

/** The screen shown without external storage. */
@RunWith(RobolectricTestRunner.class)
public class UnmountedActivityTest {

    @Before
    public void setUp() throws Exception {
        TestData.reset();
        // Without this, a dismissal recorded by an earlier test would stop the screen from being
        // started here.
        UnmountedActivity.setClosed(false);
    }

    /**
     * Asserts that the started intent targets UnmountedActivity, builds that screen from the
     * intent, taps OK and asserts that it finishes; the screen is returned to the caller.
     */
    private static UnmountedActivity okCloses(Intent intent) {
        assertEquals(UnmountedActivity.class.getName(), intent.getComponent().getClassName());
        UnmountedActivity screen = Robolectric.buildActivity(UnmountedActivity.class, intent).setup().get();
        screen.findViewById(R.id.okButton).performClick();
        assertTrue(screen.isFinishing());
        return screen;
    }

    @Test
    public void listsWithoutStorageShowItAndOkClosesIt() throws Exception {
        long acc = TestData.account("reader@example.test", true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        OldFeedsActivity feeds = Robolectric.buildActivity(OldFeedsActivity.class, Lists.feedsIntent(acc)).setup().get();
        assertTrue(feeds.isFinishing());
        okCloses(shadowOf(feeds).getNextStartedActivity());

        // Extras for a post list: the account, parent 0 and type CAT.
        Intent list = new Intent().putExtra("accountId", acc).putExtra("parentId", 0L).putExtra("type", "CAT");
        PostsActivity posts = Robolectric.buildActivity(PostsActivity.class, list).setup().get();
        assertTrue(posts.isFinishing());
        okCloses(shadowOf(posts).getNextStartedActivity());
        // Closed by the user from a post list: the next one does not show it again.
        posts = Robolectric.buildActivity(PostsActivity.class, list).setup().get();
        assertTrue(posts.isFinishing());
        assertNull(shadowOf(posts).getNextStartedActivity());
    }
}
