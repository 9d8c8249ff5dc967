/*
 * Copies a text column as a string and writes an explicit null for SQL NULL, through one lazily
 * created shared instance.
 */
package ru.qualatix.db.copy;

import android.content.ContentValues;
import android.database.Cursor;

public class TextColumnDescriptor implements ColumnDescriptor {

    private static volatile TextColumnDescriptor instance;

    @Override
    public void copyToContentValues(int index, String columnName, Cursor cursor, ContentValues contentValues) {
        if (cursor.isNull(index)) {
            contentValues.put(columnName, (String)null);
        } else {
            contentValues.put(columnName, cursor.getString(index));
        }
    }

    private TextColumnDescriptor() {
    }

    /**
     * Created on first call under the class lock; the descriptor holds no state, so one instance
     * serves every caller.
     */
    public static synchronized TextColumnDescriptor get() {
        if (instance == null) {
            instance = new TextColumnDescriptor();
        }
        return instance;
    }

}
