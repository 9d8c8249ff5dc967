/*
 * Converts between model objects and database rows: an Account into ContentValues, and cursor rows
 * into Post, Account and FeedItem by fixed column index. It also joins ids into comma-separated
 * lists for SQL IN clauses. The mappers are correct only for queries that return columns at the
 * positions they read.
 */
package ru.qualatix.myreader.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Collection;

import ru.qualatix.myreader.mobilizers.Mobilizers;
import ru.qualatix.myreader.model.Account;
import ru.qualatix.myreader.model.Post;
import ru.qualatix.myreader.model.adapters.FeedItem;

public class DatabaseTools {
    public static ContentValues toValues(Account a) {
        ContentValues cv = new ContentValues();
        // Only the auth and label columns are filled.
        cv.put(DataDescriptor.F_AUTH, a.auth);
        cv.put(DataDescriptor.F_LABEL, a.label);

        return cv;
    }

    public static Post mapPost(Cursor c) {
        Mobilizers m = null;
        // Column 26 holds a Mobilizers constant name or null. Null leaves the mobilizer null, and
        // an unknown name makes valueOf throw.
        if (!c.isNull(26)) {
            m = Mobilizers.valueOf(c.getString(26));
        }
        // Constructor arguments do not follow column order (5 before 1, and 18 and 23 before 6),
        // so any edit must be checked against Post's parameter list.
        return new Post(c.getLong(0), c.getString(5), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4), c.getInt(7), c.getInt(8), c.getInt(9), c.getInt(18), c.getInt(23), c.getString(6), c.getString(10), c.getInt(11), c.getString(12), c.getInt(13), c.getString(14), c.getString(15), c.getInt(16), c.getString(17), c.getInt(19), c.getString(21), c.getInt(20), c.getString(22), c.getInt(24),  c.getInt(25), m);
    }

    public static Account mapAccount(Cursor c) {
        return new Account(c.getLong(0),  c.getString(1), c.getString(2), c.getLong(3), c.getInt(4));
    }

    public static FeedItem mapRootItem(Cursor c) {
        String type = c.getString(9);
        // A category with a known feed count of zero is a tag
        if ("cat".equals(type)) {
            // Checking isNull first stops a null count, which getInt can read as 0, from turning a
            // category into a tag. A cat with count 0 becomes tag; with count 3 or null it stays
            // cat.
            boolean tagNull = c.isNull(10);
            int count = c.getInt(10);
            if (count == 0 && !tagNull) {
                type = "tag";
            }

        }
        return new FeedItem(c.getLong(0), c.getString(3),  c.getLong(4), c.getInt(5), c.getInt(6), c.getInt(7), c.getInt(8), type,  c.getString(11));
    }

    public static FeedItem mapChildItem(Cursor c) {
        // Reads columns 4 and 5 in the opposite order to mapRootItem and passes no type.
        return new FeedItem(c.getLong(0), c.getString(2),  c.getLong(3), c.getInt(5), c.getInt(4), c.getInt(6), c.getInt(7), null,  c.getString(9));
    }

    public static String idsToString(Collection<Long> ids) {
        // Empty input returns null, not an empty string, so callers must check before building an
        // IN clause.
        if (ids.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(id);
            sb.append(", ");
        }
        String s = sb.toString();
        // Drops the trailing ", "; for example, [3, 7] builds "3, 7, " and returns "3, 7".
        s = s.substring(0, s.length() - 2);
        return s;
    }

    public static String googleIdsToString(Collection<String> ids) {
        if (ids.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            sb.append("'");
            // Escape quotes so the id stays a single SQL literal
            sb.append(String.valueOf(id).replace("'", "''"));
            sb.append("'");
            sb.append(", ");
        }
        String s = sb.toString();
        s = s.substring(0, s.length() - 2);
        return s;
    }

    public static String idsToString(long[] ids) {
        if (ids.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each long is boxed to Long, and the output matches the Collection version.
        for (Long id : ids) {
            sb.append(id);
            sb.append(", ");
        }
        String s = sb.toString();
        s = s.substring(0, s.length() - 2);
        return s;
    }

}
