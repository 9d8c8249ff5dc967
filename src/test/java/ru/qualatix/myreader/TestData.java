package ru.qualatix.myreader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import ru.qualatix.common.PostTools;
import ru.qualatix.myreader.db.DataDescriptor;
import ru.qualatix.myreader.feeds.OldFeedsActivity;
import ru.qualatix.myreader.feeds.PostActivity;
import ru.qualatix.myreader.feeds.PostsActivity;
import ru.qualatix.myreader.newimpl.twopane.TwoPanesActivity;

/**
 * Test data written straight into the app database, and the waits the asynchronous screens need.
 */
public final class TestData {

    /** The crash handler the app installed, which reset() replaces. */
    public static Thread.UncaughtExceptionHandler appCrashHandler;

    private TestData() {
    }

    /**
     * Robolectric keeps static fields between tests: drops the storage singletons that point at an
     * earlier test's folders, clears the shown-screen flags, and mounts external storage. It also
     * sets the app's crash handler aside.
     */
    public static void reset() throws Exception {
        // The app's crash handler ends the process. Background work that an earlier test left
        // running may still fail on that test's closed database; that must not end the test run.
        appCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setStatic(DataDescriptor.class, "internal", null);
        setStatic(DataDescriptor.class, "sd", null);
        setStatic(PostTools.class, "sdHome", new File(Environment.getExternalStorageDirectory(), "ValraZo"));
        // Screens an earlier test left resumed still count as shown.
        for (Class<?> screen : new Class<?>[]{OldFeedsActivity.class, PostsActivity.class, PostActivity.class,
                TwoPanesActivity.class}) {
            setStatic(screen, "active", false);
        }
        // A loader or task of an earlier test may have reopened that test's database after the
        // test ended; the app would go on using it. Closed, and this test's database opened: the
        // app's onTerminate, which Robolectric calls after each test, closes it.
        Field db = ValraZo.class.getDeclaredField("db");
        db.setAccessible(true);
        SQLiteDatabase open = (SQLiteDatabase) db.get(null);
        if (open != null) open.close();
        for (String name : new String[]{"db", "readDao", "writeDao", "syncDao"}) {
            setStatic(ValraZo.class, name, null);
        }
        ValraZo.getDb();
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static long account(String label, boolean selected) {
        ContentValues v = new ContentValues();
        v.put("label", label);
        v.put("auth", "token-" + label);
        v.put("selected", selected ? 1 : 0);
        v.put("last_updated", System.currentTimeMillis());
        long id = db().insertOrThrow("account", null, v);
        if (selected) {
            ValraZo.getSettings().setSelectedAccountId(id);
        }
        return id;
    }

    public static long cat(long accountId, String label) {
        ContentValues v = new ContentValues();
        v.put("account_id", accountId);
        v.put("cat_id", "user/1/label/" + label);
        v.put("label", label);
        v.put("sortid", 0);
        return db().insertOrThrow("cat", null, v);
    }

    /** A feed, inside the folder catId when it is not null. */
    public static long feed(long accountId, String title, Long catId) {
        ContentValues v = new ContentValues();
        v.put("account_id", accountId);
        v.put("feed_id", "feed/http://example.test/" + title);
        v.put("title", title);
        v.put("sortid", 0);
        long id = db().insertOrThrow("feed", null, v);
        if (catId != null) {
            ContentValues fc = new ContentValues();
            fc.put("feed_id", id);
            fc.put("cat_id", catId);
            fc.put("account_id", accountId);
            fc.put("sortid", 0);
            db().insertOrThrow("feed_cat", null, fc);
        }
        return id;
    }

    public static long post(long feedId, String title, boolean read, long published) {
        ContentValues v = new ContentValues();
        v.put("feed_id", feedId);
        v.put("google_id", Long.toHexString(published) + title.hashCode());
        v.put("title", title);
        v.put("link", "http://example.test/" + title);
        v.put("published", published);
        v.put("updated", published);
        v.put("crawl", published);
        v.put("status", read ? 1 : 0);
        v.put("server_status", read ? 1 : 0);
        v.put("read_status_save", read ? 1 : 0);
        return db().insertOrThrow("post", null, v);
    }

    /** Recomputes the unread and total counters, as the app does after a sync. */
    public static void counts(long accountId) {
        ValraZo.getWriteDao().updateAllStatInfo(accountId);
    }

    public static SQLiteDatabase db() {
        return ValraZo.getDb();
    }

    /** The first column of the query's first row as a number; args are the values of its "?" in order. */
    public static long longForQuery(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        return android.database.DatabaseUtils.longForQuery(db(), sql, values);
    }

    public static long count(String table) {
        return android.database.DatabaseUtils.queryNumEntries(db(), table);
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(10);
        }
    }
}
