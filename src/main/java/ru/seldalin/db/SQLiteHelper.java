package ru.seldalin.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import ru.logs.Logs;

public final class SQLiteHelper {

	public final static String TAG = "SQLiteHelper";

	/**
	 * Создает {@link SQLiteDatabase} на основе переданного дескриптора
	 * 
	 * @param ctx контекст, используется для получения пути в БД 
	 */
	public static SQLiteDatabase newSQLiteDatabase(Context ctx, DatabaseDescriptor d) {
		String dbName = d.getName();
		File dbFile = d.getFile();
		final String path;
		// A non-null name takes priority over the file. The name is resolved inside the app's own
		// database directory, and no storage check is done for it.
		if (dbName != null) {
			// для дефолтной
			path = ctx.getDatabasePath(dbName).getPath();
		} else if(dbFile!=null) {
			// для произвольной
			final String state = Environment.getExternalStorageState();
			// A file path is opened only while external storage is mounted. DBUnavailableException
			// extends SQLiteException, so callers that catch SQLiteException also catch this case.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// make sure path is exists before opening/making db
				dbFile.getParentFile().mkdirs();
				path = dbFile.getAbsolutePath();
			}else{
				throw new DBUnavailableException();
			}
		}else{
			throw new SQLiteException("Can't open db. name and file not set");
		}
		return SQLiteHelper.openOrCreateWritable(ctx, path, d);
	}

	/**
	 * Открывает базу данных. Если нужно, создает таблицы
	 * и вставляет в них первоначальные данные
	 * 
	 * @param ctx контекст для показа тостов с сообщением об ошибках
	 */
	private static SQLiteDatabase openOrCreateWritable(Context ctx, String path, DatabaseDescriptor d) {
		Logs.d(TAG, "DB#openOrCreateWritable path=" + path);
		try {
			// создаем папку, в которой будет лежать БД
			new File(path).getParentFile().mkdirs();
		} catch (Exception e) {
			Logs.d(TAG, "error while creating folder. ignoring", e);
		}
		final SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(
				path,
				null);
		int actualDbVersion = database.getVersion();
		int expectedDbVersion = d.getVersion();
		if (actualDbVersion != expectedDbVersion) {
			// Version 0 is what SQLite reports for a newly created file, so it means "create"
			// rather than "upgrade". If the expected version is also 0, no schema work runs at
			// all.
			if (actualDbVersion == 0) {
				// Locking on the descriptor serialises schema work between threads that open the
				// same descriptor.
				synchronized (d) {
					database.beginTransaction();
					try {
						d.onCreate(database);
						database.setTransactionSuccessful();
					} finally {
						database.endTransaction();
					}
				}
			} else {
				try {
					synchronized (d) {
						database.beginTransaction();
						try {
							d.onUpdate(database, actualDbVersion, expectedDbVersion);
							database.setTransactionSuccessful();
						} finally {
							database.endTransaction();
						}
					}
				} catch (Exception err) {
					Logs.d(TAG, "error updating db", err);
					synchronized (d) {
						database.beginTransaction();
						try {
							d.dropAll(database);
							d.onCreate(database);
							database.setTransactionSuccessful();
						} finally {
							database.endTransaction();
						}
					}
					// Showing the toast can fail, for example on a thread without a looper. It is
					// ignored so the database is still returned.
					try {
						Toast.makeText(ctx,	"Database recreated due to an error!", Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						// it is not important
					}
				}
			}
			// The version is written only after create or update succeeded. An earlier throw
			// leaves the old version, so the next open tries again.
			database.setVersion(expectedDbVersion);			
		}
		return database;
	}
}
