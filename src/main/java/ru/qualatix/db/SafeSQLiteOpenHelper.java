/*
 * Opens a SQLite database described by a DBDescriptor and caches the handle, creating or migrating
 * the schema when the stored version differs from the descriptor's. getDatabase resolves a path,
 * then either keeps a matching read-only handle or calls openOrCreateWritable. That method runs
 * onCreate, onUpdate, or a dropAll plus onCreate rebuild inside transactions and stamps the new
 * version. Schema work is serialized on the descriptor object, so helpers sharing one descriptor
 * don't migrate at the same time.
 */
package ru.qualatix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import ru.qualatix.myreader.R;

public final class SafeSQLiteOpenHelper {

    /**
     * Application context, so the helper doesn't keep a caller's activity alive.
     */
    private final Context ctx;

    private final DBDescriptor descriptor;

    /**
     * Cached handle; it is reused until closed, then reopened on the next getDatabase call.
     */
    private SQLiteDatabase database;

    /**
     * When true, a read-only open is tried first and kept only if its version already matches.
     */
    private final boolean readOnly;

    public SafeSQLiteOpenHelper(Context ctx, DBDescriptor descriptor, boolean readOnly) {
        this.ctx = ctx.getApplicationContext();
        this.descriptor = descriptor;
        this.readOnly = readOnly;
    }

    public SQLiteDatabase getDatabase() {
        final String dbName = descriptor.getName();
        final File dbFile = descriptor.getFile();

        if (database == null || !database.isOpen()) {
            final String path;
            // A name wins over a file. The name maps into the app's private database folder; the
            // file is used only when no name is set, and it needs mounted external storage.
            if (dbName != null) {
                path = ctx.getDatabasePath(dbName).getPath();
            } else if (dbFile != null) {
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    throw new DBUnavailableException();
                }

                dbFile.getParentFile().mkdirs();
                path = dbFile.getAbsolutePath();
            } else {
                throw new SQLiteException("Can't open db. name and file not set");
            }

            synchronized (descriptor) {
                if (readOnly) {
                    try {
                        SQLiteDatabase rdb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                        // A read-only handle can't be migrated. For example, stored version 2
                        // against descriptor version 3 closes it and reopens writable so onUpdate
                        // can run.
                        if (rdb.getVersion() != descriptor.getVersion()) {
                            rdb.close();
                            openOrCreateWritable(path);
                        } else {
                            database = rdb;
                        }
                    } catch (SQLiteException e) {
                        // Any failure to open read-only, such as a missing file, falls back to
                        // creating the database writable.
                        openOrCreateWritable(path);
                    }
                } else {
                    openOrCreateWritable(path);
                }

            }


        }

        return database;
    }

    private void openOrCreateWritable(final String path) {
        Log.d("ValraZo", "DB#openOrCreateWritable path=" + path);
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
        } catch (Exception e) {
            Log.e("ValraZo", "error while creating folder. ignoring", e);
        }
        // The handle is cached only at the end, once create or upgrade went through.
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);

        final int version = db.getVersion();
        final int newVersion = descriptor.getVersion();

        if (version != newVersion) {
            // Version 0 is SQLite's value for a new, unversioned file, so the schema is built from
            // scratch.
            if (version == 0) {
                synchronized (descriptor) {
                    db.beginTransaction();
                    try {
                        descriptor.onCreate(db);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } else {
                try {
                    synchronized (descriptor) {
                        db.beginTransaction();
                        try {
                            descriptor.onUpdate(db, version, newVersion);
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                } catch (Exception e) {
                    Log.d("ValraZo", "error updating db", e);
                    synchronized (descriptor) {
                        db.beginTransaction();
                        try {
                            descriptor.dropAll(db);
                            descriptor.onCreate(db);
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }

                    // The notice is best effort: any exception from showing it is swallowed, so
                    // the rebuilt database is still cached.
                    try {
                        Toast.makeText(ctx, ctx.getString(R.string.db_recreated), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        //ignoring
                    }
                }
            }
            // Stamped after either path, so the next open reads, for example, 5 and skips
            // migration.
            db.setVersion(newVersion);
        }
        database = db;

    }
}
