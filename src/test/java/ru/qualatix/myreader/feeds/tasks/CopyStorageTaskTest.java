/*
 * Fills every table with one linked row and sets a non-default value in each listed column. It
 * also writes a post body file, creates the post's SD folder and saves account preferences, then
 * turns data_to_sd over twice through the settings screen. rows() takes a snapshot with each id
 * replaced by a natural key of the row it points at, so snapshots still match after the move gives
 * rows new _id values. toggleDataToSd drives the menu, the preferences screen and the activity
 * result. It returns the reopened main screen once that screen's tree has loaded. After each move
 * the test checks the open database path, the snapshot, the post files under the new id and the
 * account setting.
 */
package ru.qualatix.myreader.feeds.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.qualatix.common.PostTools;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.TestData;
import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.db.DataDescriptor;
import ru.qualatix.myreader.feeds.OldFeedsActivity;
import ru.qualatix.myreader.preferences.AccountPreferencesActivity;
import ru.qualatix.myreader.preferences.PreferencesTest;
import ru.qualatix.myreader.preferences.ReaderPreferences;

/** Moving the data between internal storage and the SD card from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class CopyStorageTaskTest {
    /**
     * Tables compared by rows(), in a fixed order so two snapshots line up entry by entry.
     */
    private static final String[] TABLES = {"account", "feed", "cat", "feed_cat", "post", "post_cat"};
    /** Id columns and the column naming the row they point at. */
    private static final String[][] REFS = {{"account_id", "account", "label"}, {"feed_id", "feed", "feed_id"},
            {"cat_id", "cat", "cat_id"}, {"post_id", "post", "google_id"}};
    /**
     * Application context, used for account preferences and for the internal database path.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestData.reset();
    }

    /** Every row of every table, ids replaced by the row they point at. */
    private static List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (String table : TABLES) {
            // Ordered by rowid so each table's rows come out in a stable order; a copy that
            // reorders rows fails the equality check.
            Cursor c = TestData.db().rawQuery("select * from " + table + " order by rowid", null);
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(table);
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String column = c.getColumnName(i);
                    String value = c.getString(i);
                    for (String[] ref : REFS) {
                        // Skips a column inside its own table, so feed.feed_id and cat.cat_id are
                        // kept as values rather than looked up. Null references stay as the text
                        // "null". For example, a post_cat row with post_id 5 shows the google_id
                        // of post 5.
                        if (column.equals(ref[0]) && !table.equals(ref[1]) && value != null) {
                            Cursor r = TestData.db().rawQuery("select " + ref[2] + " from " + ref[1] + " where _id = ?",
                                    new String[]{value});
                            // A dangling id shows as "missing N", so a reference left unrewritten
                            // after the move produces a string different from the snapshot.
                            value = r.moveToNext() ? r.getString(0) : "missing " + value;
                            r.close();
                        }
                    }
                    // _id is left out because the move assigns new ids; the test asserts that the
                    // post id changes.
                    if (!column.equals("_id")) {
                        row.append(' ').append(column).append('=').append(value);
                    }
                }
                rows.add(row.toString());
            }
            c.close();
        }
        return rows;
    }

    /**
     * Largest _id in the table, taken as the id that the moved row received.
     */
    private static long id(String table) {
        return TestData.db().compileStatement("select max(_id) from " + table).simpleQueryForLong();
    }

    /** Turns data_to_sd over in the settings opened from the main screen; returns the reopened screen. */
    private static OldFeedsActivity toggleDataToSd(final OldFeedsActivity main) throws Exception {
        // Kept so the wait below can tell that the saved setting has actually flipped.
        final boolean before = ValraZo.getSettings().isSaveDataToSD();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // The settings screen is started for a result; its intent is built into a real
        // ReaderPreferences so the preference can be clicked.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        ReaderPreferences settings = Robolectric.buildActivity(ReaderPreferences.class, open.intent).setup().get();
        PreferencesTest.click(settings, "data_to_sd");
        // Finishes settings, then delivers RESULT_OK to the main screen; the wait below expects
        // the main screen to finish after this.
        settings.finish();
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, null);
        // The move runs in the background, so this polls until the main screen is finishing and
        // the stored setting differs from before.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing() && ValraZo.getSettings().isSaveDataToSD() != before;
            }
        });
        // The main screen starts its replacement before finishing; building it gives the next
        // toggle a live screen to run from.
        Intent reopen = shadowOf(main).getNextStartedActivity();
        final OldFeedsActivity screen = Robolectric.buildActivity(OldFeedsActivity.class, reopen).setup().get();
        final ExpandableListView list = (ExpandableListView) screen.findViewById(android.R.id.list);
        // Waits until the reopened screen's tree has groups, which shows that data has loaded from
        // the moved database.
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0;
            }
        });
        return screen;
    }

    @Test
    public void dataMovesToSdCardAndBackWithEveryRowFileAndAccountSetting() throws Exception {
        // Ids that differ from the new database's, so every reference has to be rewritten.
        TestData.db().delete("account", "_id = ?", new String[]{String.valueOf(TestData.account("gone@example.test", false))});
        long acc = TestData.account("reader@example.test", true);
        long cat = TestData.cat(acc, "Tech");
        long feed = TestData.feed(acc, "News", cat);
        // Same for posts: the deleted post pushes p1's _id up, so the assertNotEquals(post,
        // sdPost) check below holds.
        TestData.db().delete("post", "_id = ?", new String[]{String.valueOf(TestData.post(feed, "gone", false, 1000))});
        long post = TestData.post(feed, "p1", false, 1700000000000L);
        // No where clause, so every row of the table gets the values; a column dropped or reset by
        // the copy then changes the snapshot.
        TestData.db().execSQL("update account set last_post = ?, total_posts = ?, unread_posts = ?,"
                + " key_code = ?, starred_count = ?, shared_count = ?, liked_count = ?, source = ?",
                new Object[]{1700000000001L, 1, 1, "k", 1, 1, 1, 1});
        TestData.db().execSQL("update feed set last_post = ?, total_posts = ?, unread_posts = ?, updated = ?,"
                + " starred_count = ?, shared_count = ?, liked_count = ?, broadcast = ?, custom_settings = ?,"
                + " load_content = ?, load_audio = ?, load_video = ?, load_images = ?, view_open = ?,"
                + " open_cached = ?, base_link = ?, mobilizer = ?",
                new Object[]{1700000000002L, 1, 1, 1, 1, 1, 1, 0, 1, "AUTO", 1, 1, 1, "MOBILIZED", 0,
                        "http://example.test/", "GOOGLE"});
        TestData.db().execSQL("update cat set last_post = ?, total_posts = ?, unread_posts = ?, updated = ?,"
                + " starred_count = ?, shared_count = ?, liked_count = ?, feed_count = ?",
                new Object[]{1700000000003L, 1, 1, 1, 1, 1, 1, 1});
        TestData.db().execSQL("update feed_cat set updated = ?", new Object[]{1});
        TestData.db().execSQL("update post set updated = ?, summary = ?, author = ?, continuation = ?,"
                + " actual = ?, load_info = ?, starred_status = ?, server_starred_status = ?,"
                + " starred_status_save = ?, liked_status_save = ?, shared_status_save = ?, shared_status = ?,"
                + " server_shared_status = ?, images_loaded = ?, liked_status = ?, server_liked_status = ?, via = ?,"
                + " liking_users = ?, enclosure_link = ?, enclosure_type = ?,"
                + " enclosure_type_s = ?, content_loaded = ?, enclosure_loaded = ?, image = ?",
                new Object[]{1700000000123L, "s", "a", "c", 1, "feed:1;", 1, 1,
                        1, 1, 1, 1,
                        1, 3, 1, 1, "v",
                        2, "http://example.test/a.mp3", 2,
                        "audio/mpeg", 1, 1, "http://example.test/i.png"});
        // One post_cat row points at cat, post and account, so the snapshot checks all three
        // rewrites at once.
        ContentValues pc = new ContentValues();
        pc.put("cat_id", cat);
        pc.put("post_id", post);
        pc.put("account_id", acc);
        TestData.db().insertOrThrow("post_cat", null, pc);
        // Snapshot taken before the body file and folders exist; those are checked separately
        // after each move.
        List<String> rows = rows();
        // The body is written under the internal path for the current post id; after the move it
        // must appear under the SD path for the new id and be gone from here.
        File body = new File(DataDescriptor.getInternal().getPostFile(post));
        body.getParentFile().mkdirs();
        Files.write(body.toPath(), "body".getBytes(StandardCharsets.UTF_8));
        // SD folder for the post, expected to exist under the new id after each move.
        new File(PostTools.getPostSdFolder(post)).mkdirs();
        // Preferences saved under the old account id are read back below through getPreferences
        // for the new id, so the move must carry them across.
        AccountPreferencesActivity.getPreferences0(acc, ctx).edit().putBoolean("a_custom_settings", true)
                .putString("a_full_text_service", "ORIGINAL").commit();

        OldFeedsActivity main = Robolectric.buildActivity(OldFeedsActivity.class, new Intent()
                .putExtra("account", ValraZo.getReadDao().getAccount(acc))).setup().get();
        main = toggleDataToSd(main);
        // The open database is now the file "data" under the SD home.
        assertEquals(new File(PostTools.getSdHome(), "data").getPath(), TestData.db().getPath());
        assertEquals(rows, rows());
        // The internal database of the same name is opened and must have no rows in any table.
        for (String table : TABLES) {
            assertEquals(0, android.database.DatabaseUtils.queryNumEntries(
                    ValraZo.getCtx().openOrCreateDatabase("data", 0, null), table));
        }
        long sdPost = id("post");
        long sdAcc = id("account");
        assertNotEquals(post, sdPost);
        assertEquals("body", new String(Files.readAllBytes(new File(DataDescriptor.getSd().getPostFile(sdPost)).toPath()),
                StandardCharsets.UTF_8));
        // The internal body file under the old id no longer exists.
        assertFalse(body.exists());
        assertTrue(new File(PostTools.getPostSdFolder(sdPost)).isDirectory());
        assertEquals("ORIGINAL", AccountPreferencesActivity.getPreferences(sdAcc, ctx).mobilizer.name());

        // The second toggle moves the data back; the screen it returns is not used.
        toggleDataToSd(main);
        assertEquals(ctx.getDatabasePath("data").getPath(), TestData.db().getPath());
        assertEquals(rows, rows());
        // Id of the post after the move back; the body must be at this id's internal path.
        long back = id("post");
        assertEquals("body", new String(Files.readAllBytes(new File(DataDescriptor.getInternal().getPostFile(back)).toPath()),
                StandardCharsets.UTF_8));
        assertTrue(new File(PostTools.getPostSdFolder(back)).isDirectory());
        assertEquals("ORIGINAL", AccountPreferencesActivity.getPreferences(id("account"), ctx).mobilizer.name());
    }
}
