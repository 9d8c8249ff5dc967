package ru.qualatix.common;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A CursorLoader whose cursor comes from openCursor() instead of a ContentResolver query, e.g. a
 * direct database query. It keeps the last cursor, hands it out again on restart, reloads when the
 * cursor reports a change, and closes cursors nobody uses any more.
 */
public abstract class CustomCursorLoader extends AsyncTaskLoader<Cursor> {
	private final ForceLoadContentObserver observer;
	private Cursor cursor;

	public CustomCursorLoader(Context context) {
		super(context);
		observer = new ForceLoadContentObserver();
	}

	/**
	 * Runs on the loader thread. The loader closes the cursor once it is replaced or reset.
	 */
	protected abstract Cursor openCursor();

	@Override
	public Cursor loadInBackground() {
		final Cursor c = openCursor();
		if (c != null) {
			// Fills the cursor window here, off the UI thread.
			c.getCount();
			c.registerContentObserver(observer);
		}
		return c;
	}

	@Override
	public void deliverResult(Cursor c) {
		if (isReset()) {
			if (c != null) {
				c.close();
			}
			return;
		}
		final Cursor old = cursor;
		cursor = c;
		if (isStarted()) {
			super.deliverResult(c);
		}
		if (old != null && old != c && !old.isClosed()) {
			old.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			deliverResult(cursor);
		}
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor c) {
		if (c != null && !c.isClosed()) {
			c.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
}
