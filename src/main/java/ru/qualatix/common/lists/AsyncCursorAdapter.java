/*
 * Shows rows from a support-library CursorLoader, keyed by the given loader id and owned by the
 * activity's support LoaderManager. Subclasses supply the query through getDescriptor and the row
 * binding through bindView. reload starts or restarts the loader, and each finished load is
 * swapped into the adapter and then reported through onCursorReady. The adapter starts with no
 * cursor, so nothing shows until reload has run and a load has finished.
 */
package ru.qualatix.common.lists;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.Log;
import android.view.View;

public abstract class AsyncCursorAdapter extends ResourceCursorAdapter {

    private LoaderManager.LoaderCallbacks<Cursor> callback;
    private final int loaderId;
    private FragmentActivity ctx;

    public AsyncCursorAdapter(int loaderId, FragmentActivity activity, int layout) {
        // A null cursor and autoRequery false keep the adapter empty until the first load delivers
        // a cursor.
        super(activity, layout, null, false);
        this.loaderId = loaderId;
        this.ctx = activity;

        callback = new LoaderManager.LoaderCallbacks<Cursor>() {
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // The descriptor is read once per loader creation, so its query arguments are
                // fixed for that loader; restartLoader in reload creates a new loader and picks up
                // a changed descriptor.
                final ContentDescriptor d = getDescriptor();
                return new CursorLoader(activity, d.uri, d.projection, d.selection, d.selectionArgs, d.orderBy) {
                    @Override
                    public Cursor loadInBackground() {
                        Log.d("AsyncCursorAdapter", "loadInBackground; uri=" + d.uri);
                        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                        final Cursor c = super.loadInBackground();
                        if (c != null) {
                            // The cursor notifies on the descriptor's observeUri rather than the
                            // query uri, so changes under observeUri make the loader reload.
                            c.setNotificationUri(AsyncCursorAdapter.this.ctx.getContentResolver(), getDescriptor().observeUri);
                        }
                        return c;
                    }
                };
            }

            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                Log.d("AsyncCursorAdapter", "onLoadFinished");
                // swapCursor does not close the previous cursor, which stays owned by the loader.
                swapCursor(data);
                onCursorReady(data);
            }

            public void onLoaderReset(Loader<Cursor> loader) {
                // On reset the loader is about to release its cursor, so the adapter drops it and
                // subclasses receive null.
                swapCursor(null);
                onCursorReady(null);
            }
        };
    }

    public void onDestroy() {

    }

    public void reload() {
        // The first call creates the loader. Later calls restart it so a fresh query runs, whereas
        // initLoader on an existing id would reuse its old data.
        if (ctx.getSupportLoaderManager().getLoader(loaderId) == null) {
            ctx.getSupportLoaderManager().initLoader(loaderId, null, callback);
        } else {
            ctx.getSupportLoaderManager().restartLoader(loaderId, null, callback);
        }
    }

    protected abstract ContentDescriptor getDescriptor();

    public abstract void bindView(View view, Context context, Cursor cursor);

    /**
     * Hook run after every swap, with null on loader reset; does nothing by default.
     */
    protected void onCursorReady(Cursor c) {
    }


}
