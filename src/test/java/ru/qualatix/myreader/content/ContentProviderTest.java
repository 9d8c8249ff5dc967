/*
 * Queries the app's content provider through the ContentResolver, over data that SyncedData syncs
 * for one account. rows() flattens a cursor into "first column=second column" strings. The routes
 * covered are feed_items/<account>[/<category>], post_items/<account>/<FEED|CAT>/<id> and
 * wpost_items/<n>. For wpost_items, the selection string carries "account;parent;unreadOnly;TYPE".
 * The second test checks the MIME type each route reports.
 */
package ru.qualatix.myreader.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.qualatix.myreader.SyncedData;
import ru.qualatix.myreader.TestData;

/** The provider other apps and widgets read. */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {
    /**
     * A new instance is made per test and stopped in tearDown.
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


    /** Each row as "first column=second column", in the cursor's order. */
    private static List<String> rows(String path, String[] projection, String selection, String order, String... args) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The helper takes the sort order before the selection arguments, the reverse of
        // ContentResolver.query. This lets the arguments be varargs.
        Cursor c = resolver.query(Uri.parse("content://ru.qualatix.myreader.db/" + path), projection, selection, args, order);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "=" + c.getString(1));
        }
        c.close();
        return rows;
    }

    @Test
    public void routesAnswerTheirRowsAndCounts() throws Exception {
        // syncedAccount() returns the id of the account whose data was synced.
        long acc = data.syncedAccount();
        // Ids are looked up by label and title, so the routes below do not depend on the ids the
        // database assigned.
        long tech = TestData.longForQuery("select _id from cat where label = ?", "Tech");
        long blog = TestData.longForQuery("select _id from feed where title = ?", "Sample Blog");
        String[] feedColumns = {"label", "unread_posts"};
        // At the root, sorted by sortid, there are 4 rows with "all" first at 6 unread. The Tech
        // count is read from the cat table rather than fixed.
        List<String> root = rows("feed_items/" + acc, feedColumns, null, "sortid");
        assertEquals(4, root.size());
        assertEquals("all=6", root.get(0));
        assertTrue(root.toString(), root.contains("Sample Blog=3"));
        assertTrue(root.toString(), root.contains("Tech=" + TestData.longForQuery("select unread_posts from cat where _id = ?", tech)));
        // The category route lists only the feeds inside Tech. An account id with no data, on the
        // next line, gives an empty list rather than an error.
        assertEquals("[Sample News=3]", rows("feed_items/" + acc + "/" + tech, feedColumns, null, null).toString());
        assertEquals("[]", rows("feed_items/" + (acc + 1), feedColumns, null, null).toString());

        String[] postColumns = {"title", "status"};
        assertEquals("[Third post=0, Second post=0, First post=0]",
                rows("post_items/" + acc + "/FEED/" + blog, postColumns, null, "published desc").toString());
        assertEquals("[Podcast: a short tone=0, A red square=0, Hello from the news feed=0]",
                rows("post_items/" + acc + "/CAT/" + tech, postColumns, null, "published desc").toString());
        // Category 0 means all six posts of the account. The selection "title = ?" narrows this to
        // one post.
        assertEquals(6, rows("post_items/" + acc + "/CAT/0", postColumns, null, null).size());
        assertEquals(1, rows("post_items/" + acc + "/CAT/0", postColumns, "title = ?", null, "A red square").size());

        // Changing one post's status to 1 makes the unread-only widget query below return 5 of the
        // 6 posts.
        TestData.db().execSQL("update post set status = ? where title = ?", new Object[]{1, "Second post"});
        // account;parent;unreadOnly;TYPE, as the widgets send it; the rows are the newest first.
        List<String> widget = rows("wpost_items/7", null, acc + ";0;true;CAT", null);
        assertEquals(5, widget.size());
        assertEquals("0=Third post", widget.get(0).replaceFirst("^\\d+", "0"));
        assertEquals("[0=Third post, 0=Second post, 0=First post]",
                rows("wpost_items/7", null, acc + ";" + blog + ";false;FEED", null).toString().replaceAll("\\d+=", "0="));
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://ru.qualatix.myreader.db/wpost_items/7"), null, acc + ";" + tech + ";true;CAT", null, null);
        assertEquals(3, c.getCount());
        c.moveToFirst();
        // The column index comes from the DataProviderColumns enum, so the cursor's column order
        // follows that enum.
        assertEquals("Sample News", c.getString(ContentProvider.DataProviderColumns.feed_title.ordinal()));
        // Column 26 holds a time and date text of the form "hh:mm, dd/01" for this data.
        assertTrue(c.getString(26), c.getString(26).matches("\\d\\d:\\d\\d, \\d\\d/01"));
        c.close();
    }

    @Test
    public void typesNameTheirRoutes() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The feed route reports the same type with or without a category.
        assertEquals("vnd.android.cursor.dir/vnd.valrazo.feed", resolver.getType(Uri.parse("content://ru.qualatix.myreader.db/feed_items/1")));
        assertEquals("vnd.android.cursor.dir/vnd.valrazo.feed", resolver.getType(Uri.parse("content://ru.qualatix.myreader.db/feed_items/1/2")));
        assertEquals("vnd.android.cursor.dir/vnd.valrazo.post", resolver.getType(Uri.parse("content://ru.qualatix.myreader.db/post_items/1/FEED/2")));
        assertEquals("vnd.android.cursor.dir/vnd.valrazo.wpost", resolver.getType(Uri.parse("content://ru.qualatix.myreader.db/wpost_items/7")));
    }
}
