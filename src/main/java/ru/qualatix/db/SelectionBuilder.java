package ru.qualatix.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a query on one table or view. Every where() clause is put in parentheses and ANDed with
 * the others, and its arguments follow those of the earlier clauses.
 */
public class SelectionBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<String>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * An empty or null selection adds nothing, so the caller's own selection can be passed as is.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (selection == null || selection.trim().length() == 0) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" and ");
        }
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                this.selectionArgs.add(arg);
            }
        }
        return this;
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        final String where = selection.length() > 0 ? selection.toString() : null;
        final String[] args = selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[selectionArgs.size()]);
        return db.query(table, columns, where, args, null, null, orderBy);
    }
}
