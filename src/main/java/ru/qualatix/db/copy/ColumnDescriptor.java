/*
 * Contract for copying one cursor column into ContentValues under a given name.
 */
package ru.qualatix.db.copy;

import android.content.ContentValues;
import android.database.Cursor;

public interface ColumnDescriptor {
    void copyToContentValues(int index, String columnName, Cursor cursor, ContentValues contentValues);
}
