/*
 * While copying a row, translates a long column through a key-to-value id map. For example, with
 * the map {7→42}, the value 7 is written as 42, and SQL NULL stays null.
 */
package ru.qualatix.db.copy;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

public class FKColumnDescriptor implements ColumnDescriptor {

    private final Map<Long, Long> fks;

    public FKColumnDescriptor(Map<Long, Long> fks) {
        this.fks = fks;
    }

    @Override
    public void copyToContentValues(int index, String columnName, Cursor cursor, ContentValues contentValues) {
        if (cursor.isNull(index)) {
            contentValues.put(columnName, (Long)null);
        } else {
            // A value that isn't a key in the map is written as null too.
            contentValues.put(columnName, fks.get(cursor.getLong(index)));
        }
    }
}
