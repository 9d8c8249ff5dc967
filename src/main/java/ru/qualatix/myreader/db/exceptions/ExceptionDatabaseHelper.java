/*
 * Opens the error_data database at version 1 and, on first open, creates the exc table with an
 * autoincrement id and a stacktrace column that must not be null.
 */
package ru.qualatix.myreader.db.exceptions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ExceptionDatabaseHelper extends SQLiteOpenHelper {

	public final static String DATABASE_NAME = "error_data";
	public final static int DATABASE_VERSION = 1;


	public ExceptionDatabaseHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table exc(_id integer primary key autoincrement, " +
				"stacktrace text not null);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
