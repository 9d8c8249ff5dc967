/*
 * Keeps crash stack traces in the SQLite table exc so they can be handed back once.
 * reportException inserts a row, and getException reads one row and then clears the table, so a
 * later call returns null until a new trace is reported. Both writes lock the shared
 * DatabaseSync.exceptionSync object. Each public operation first calls checkIfClosed, which
 * reopens the connection if close() has nulled it or it was closed elsewhere.
 */
package ru.qualatix.myreader.db.exceptions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ru.qualatix.myreader.db.DatabaseSync;

public final class ExceptionDao {

	private SQLiteDatabase db;
	private ExceptionDatabaseHelper dbHelper;

	public ExceptionDao(Context ctx) {

		dbHelper = new ExceptionDatabaseHelper(ctx);
		db = dbHelper.getWritableDatabase();
	}

	private void checkIfClosed() {
		if (db == null)
			db = dbHelper.getWritableDatabase();
		else if (!db.isOpen()) {
			Log.d("ValraZo", "Database is closed. reopening");
			db = dbHelper.getWritableDatabase();
			if (!db.isOpen()) {
				Log.e("ValraZo", "Database is closed again. Error!!!");
			}
		}

	}

	public void reportException(String stacktrace) {
		synchronized (DatabaseSync.exceptionSync) {
			checkIfClosed();

			ContentValues cv = new ContentValues();
			cv.put("stacktrace", stacktrace);
			db.insert("exc", null, cv);
		}
	}

	public String getException() {
		checkIfClosed();
		// The limit "1" reads at most one trace; with no rows, moveToNext fails and the method
		// returns null without deleting anything.
		Cursor cursor = db.query("exc", new String[]{"stacktrace"}, null, null, null, null, null, "1");
		boolean isAny = false;
		String result = null;
		try {
			if (cursor.moveToNext()) {
				isAny = true;
				result = cursor.getString(0);
			}
		} finally {
			cursor.close();
			if (isAny) {
				synchronized (DatabaseSync.exceptionSync) {
					// Deletes every row, not just the one read, so if two traces were stored only
					// the first returned is ever shown.
					db.delete("exc", null, null);
				}
			}
		}
		return result;
	}

	public void close() {
		db.close();
		db = null;
	}
}
