/*
 * Copies an integer column and writes an explicit null for SQL NULL rather than 0, through one
 * lazily created shared instance.
 */
package ru.qualatix.db.copy;

import android.content.ContentValues;
import android.database.Cursor;

public class IntColumnDescriptor implements ColumnDescriptor {
    private static volatile IntColumnDescriptor instance;

    @Override
    public void copyToContentValues(int index, String columnName, Cursor cursor, ContentValues contentValues) {
        if (cursor.isNull(index)) {
            contentValues.put(columnName, (Integer)null);
        } else {
            contentValues.put(columnName, cursor.getInt(index));
        }
    }

    private IntColumnDescriptor() {
    }

    /**
     * Created on first call under the class lock; the descriptor holds no state, so one instance
     * serves every caller.
     */
    public synchronized static IntColumnDescriptor get() {
        if (instance == null) {
            instance = new IntColumnDescriptor();
        }
        return instance;
    }
}
