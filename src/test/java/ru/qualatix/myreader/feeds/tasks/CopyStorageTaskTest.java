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
    private static final String[] TABLES = {"account", "feed", "cat", "feed_cat", "post", "post_cat"};
    /** Id columns and the column naming the row they point at. */
    private static final String[][] REFS = {{"account_id", "account", "label"}, {"feed_id", "feed", "feed_id"},
            {"cat_id", "cat", "cat_id"}, {"post_id", "post", "google_id"}};
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestData.reset();
    }

    /** Every row of every table, ids replaced by the row they point at. */
    private static List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (String table : TABLES) {
            Cursor c = TestData.db().rawQuery("select * from " + table + " order by rowid", null);
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(table);
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String column = c.getColumnName(i);
                    String value = c.getString(i);
                    for (String[] ref : REFS) {
                        if (column.equals(ref[0]) && !table.equals(ref[1]) && value != null) {
                            Cursor r = TestData.db().rawQuery("select " + ref[2] + " from " + ref[1] + " where _id = ?",
                                    new String[]{value});
                            value = r.moveToNext() ? r.getString(0) : "missing " + value;
                            r.close();
                        }
                    }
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

    private static long id(String table) {
        return TestData.db().compileStatement("select max(_id) from " + table).simpleQueryForLong();
    }

    /** Turns data_to_sd over in the settings opened from the main screen; returns the reopened screen. */
    private static OldFeedsActivity toggleDataToSd(final OldFeedsActivity main) throws Exception {
        final boolean before = ValraZo.getSettings().isSaveDataToSD();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        ReaderPreferences settings = Robolectric.buildActivity(ReaderPreferences.class, open.intent).setup().get();
        PreferencesTest.click(settings, "data_to_sd");
        settings.finish();
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, null);
        TestData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing() && ValraZo.getSettings().isSaveDataToSD() != before;
            }
        });
        Intent reopen = shadowOf(main).getNextStartedActivity();
        final OldFeedsActivity screen = Robolectric.buildActivity(OldFeedsActivity.class, reopen).setup().get();
        final ExpandableListView list = (ExpandableListView) screen.findViewById(android.R.id.list);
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
        TestData.db().delete("post", "_id = ?", new String[]{String.valueOf(TestData.post(feed, "gone", false, 1000))});
        long post = TestData.post(feed, "p1", false, 1700000000000L);
        TestData.db().execSQL("update account set last_post = 1700000000001, total_posts = 1, unread_posts = 1,"
                + " key_code = 'k', starred_count = 1, shared_count = 1, liked_count = 1, source = 1");
        TestData.db().execSQL("update feed set last_post = 1700000000002, total_posts = 1, unread_posts = 1, updated = 1,"
                + " starred_count = 1, shared_count = 1, liked_count = 1, broadcast = 0, custom_settings = 1,"
                + " load_content = 'AUTO', load_audio = 1, load_video = 1, load_images = 1, view_open = 'MOBILIZED',"
                + " open_cached = 0, base_link = 'http://example.test/', mobilizer = 'GOOGLE'");
        TestData.db().execSQL("update cat set last_post = 1700000000003, total_posts = 1, unread_posts = 1, updated = 1,"
                + " starred_count = 1, shared_count = 1, liked_count = 1, feed_count = 1");
        TestData.db().execSQL("update feed_cat set updated = 1");
        TestData.db().execSQL("update post set updated = 1700000000123, summary = 's', author = 'a', continuation = 'c',"
                + " actual = 1, load_info = 'feed:1;', starred_status = 1, server_starred_status = 1,"
                + " starred_status_save = 1, liked_status_save = 1, shared_status_save = 1, shared_status = 1,"
                + " server_shared_status = 1, images_loaded = 3, liked_status = 1, server_liked_status = 1, via = 'v',"
                + " liking_users = 2, enclosure_link = 'http://example.test/a.mp3', enclosure_type = 2,"
                + " enclosure_type_s = 'audio/mpeg', content_loaded = 1, enclosure_loaded = 1,"
                + " image = 'http://example.test/i.png'");
        ContentValues pc = new ContentValues();
        pc.put("cat_id", cat);
        pc.put("post_id", post);
        pc.put("account_id", acc);
        TestData.db().insertOrThrow("post_cat", null, pc);
        List<String> rows = rows();
        File body = new File(DataDescriptor.getInternal().getPostFile(post));
        body.getParentFile().mkdirs();
        Files.write(body.toPath(), "body".getBytes(StandardCharsets.UTF_8));
        new File(PostTools.getPostSdFolder(post)).mkdirs();
        AccountPreferencesActivity.getPreferences0(acc, ctx).edit().putBoolean("a_custom_settings", true)
                .putString("a_full_text_service", "ORIGINAL").commit();

        OldFeedsActivity main = Robolectric.buildActivity(OldFeedsActivity.class, new Intent()
                .putExtra("account", ValraZo.getReadDao().getAccount(acc))).setup().get();
        main = toggleDataToSd(main);
        assertEquals(new File(PostTools.getSdHome(), "data").getPath(), TestData.db().getPath());
        assertEquals(rows, rows());
        for (String table : TABLES) {
            assertEquals(0, android.database.DatabaseUtils.queryNumEntries(
                    ValraZo.getCtx().openOrCreateDatabase("data", 0, null), table));
        }
        long sdPost = id("post");
        long sdAcc = id("account");
        assertNotEquals(post, sdPost);
        assertEquals("body", new String(Files.readAllBytes(new File(DataDescriptor.getSd().getPostFile(sdPost)).toPath()),
                StandardCharsets.UTF_8));
        assertFalse(body.exists());
        assertTrue(new File(PostTools.getPostSdFolder(sdPost)).isDirectory());
        assertEquals("ORIGINAL", AccountPreferencesActivity.getPreferences(sdAcc, ctx).mobilizer.name());

        toggleDataToSd(main);
        assertEquals(ctx.getDatabasePath("data").getPath(), TestData.db().getPath());
        assertEquals(rows, rows());
        long back = id("post");
        assertEquals("body", new String(Files.readAllBytes(new File(DataDescriptor.getInternal().getPostFile(back)).toPath()),
                StandardCharsets.UTF_8));
        assertTrue(new File(PostTools.getPostSdFolder(back)).isDirectory());
        assertEquals("ORIGINAL", AccountPreferencesActivity.getPreferences(id("account"), ctx).mobilizer.name());
    }
}
