package ru.qualatix.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * Runs queries on the AsyncQueryHandler worker thread and hands the results to a listener on the
 * thread that created the handler. The listener is held weakly, so a finished screen is not kept
 * alive by a pending query.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {
    private final WeakReference<AsyncQueryListener> listener;

    /**
     * Receives the results of startQuery.
     */
    public interface AsyncQueryListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener) {
        super(resolver);
        this.listener = new WeakReference<AsyncQueryListener>(listener);
    }

    /**
     * startQuery without a cookie: the listener gets null for it.
     */
    public void startQuery(int token, Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        startQuery(token, null, uri, projection, selection, selectionArgs, orderBy);
    }

    /**
     * A result nobody is left to receive is closed.
     */
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        final AsyncQueryListener l = listener.get();
        if (l != null) {
            l.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
