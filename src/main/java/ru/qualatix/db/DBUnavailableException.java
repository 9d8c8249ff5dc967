/*
 * Signals that external storage holding the database file isn't mounted.
 */
package ru.qualatix.db;

import android.database.sqlite.SQLiteException;

public class DBUnavailableException extends SQLiteException {
}
