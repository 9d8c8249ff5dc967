/*
 * Application class that owns the process-wide database handle and the read, write and sync DAOs,
 * all created lazily under the class lock. When a storage-change broadcast arrives, the receiver
 * rereads settings, reinitializes Global, closes the handle and clears every DAO. It then
 * broadcasts DAO_REOPEN so holders fetch new ones. The next getter call reopens against the
 * current DataDescriptor.
 */
package ru.qualatix.myreader;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

import ru.qualatix.db.SafeSQLiteOpenHelper;
import ru.qualatix.myreader.db.DataDescriptor;
import ru.qualatix.myreader.db.ReadDao;
import ru.qualatix.myreader.db.WriteDao;
import ru.qualatix.myreader.db.sync.SyncDao;
import ru.qualatix.myreader.errors.UncaughtExceptionHandler;
import ru.qualatix.myreader.global.Global;
import ru.qualatix.myreader.preferences.ReaderPreferences;

public class ValraZo extends Application {
    public static final boolean DEVELOPER_MODE = false;

    private static SyncDao syncDao;
    private static Settings settings;
    private static Context ctx;
    /**
     * Volatile. The storage receiver sets it to null after closing it, which makes the next getDb
     * call open it again.
     */
    private static volatile SQLiteDatabase db;
    private static ReadDao readDao;
    private static WriteDao writeDao;

    private BroadcastReceiver broadcastReceiver;

    public static Settings getSettings() {
        return settings;
    }

    public static Context getCtx() {
        return ctx;
    }

    /**
     * Opens the current database on first use. It locks ValraZo.class, the same lock the
     * storage receiver takes before closing it.
     */
    public synchronized static SQLiteDatabase getDb() {
        if (db == null) {
            db = new SafeSQLiteOpenHelper(ctx, DataDescriptor.getCurrent(), false).getDatabase();
        }
        return db;
    }

    /**
     * Each DAO is bound to the handle that was open when the DAO was built. The receiver clears it
     * together with the handle, so a call after a storage change gets a DAO on the reopened
     * database. The nested getDb call reenters the same ValraZo.class lock.
     */
    public synchronized static ReadDao getReadDao() {
        if (readDao == null) {
            readDao = new ReadDao(getDb());
        }
        return readDao;
    }

    public synchronized static SyncDao getSyncDao() {
        if (syncDao == null) {
            syncDao = new SyncDao(ctx, getDb(), DataDescriptor.getCurrent());
        }
        return syncDao;
    }

    public synchronized static WriteDao getWriteDao() {
        if (writeDao == null) {
            writeDao = new WriteDao(getDb(), DataDescriptor.getCurrent());
        }
        return writeDao;
    }

    @Override
    public void onCreate() {
        // Assigned before anything else, so the static getters and the receiver can use it from
        // the start.
        ctx = getApplicationContext();
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (ValraZo.class) {
                    settings.reRead();
                    Global.init(context);
                    if (db != null) {
                        db.close();
                        db = null;
                    }
                    readDao = null;
                    writeDao = null;
                    syncDao = null;
                    // Sent only after every cached reference is cleared, so listeners that fetch
                    // again get instances built on the reopened database.
                    sendBroadcast(new Intent(Intents.DAO_REOPEN));
                }
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter(Intents.STORAGE_CHANGE));
        settings = new Settings(this);
        Global.init(this);
        // Applies the saved locale once at startup.
        ReaderPreferences.updateLocale(getBaseContext());
    }

    // re-applies the user-selected locale after a configuration change
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ReaderPreferences.locale != null) {
            newConfig.locale = ReaderPreferences.locale;
            Locale.setDefault(ReaderPreferences.locale);
            getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onTerminate() {
        // Stops listening for storage changes before closing the shared handle.
        unregisterReceiver(broadcastReceiver);
        db.close();
        super.onTerminate();
    }
}
