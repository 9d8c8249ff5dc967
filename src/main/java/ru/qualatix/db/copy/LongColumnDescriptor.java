/*
 * Copies a long column and writes an explicit null for SQL NULL rather than 0, through one lazily
 * created shared instance.
 */
package ru.qualatix.db.copy;

import android.content.ContentValues;
import android.database.Cursor;

public class LongColumnDescriptor implements ColumnDescriptor {
    private static volatile LongColumnDescriptor instance;

    @Override
    public void copyToContentValues(int index, String columnName, Cursor cursor, ContentValues contentValues) {
        if (cursor.isNull(index)) {
            contentValues.put(columnName, (Long)null);
        } else {
            contentValues.put(columnName, cursor.getLong(index));
        }
    }

    private LongColumnDescriptor() {
    }

    /**
     * Created on first call under the class lock; the descriptor holds no state, so one instance
     * serves every caller.
     */
    public static synchronized LongColumnDescriptor get() {
        if (instance == null) {
            instance = new LongColumnDescriptor();
        }
        return instance;
    }
}
