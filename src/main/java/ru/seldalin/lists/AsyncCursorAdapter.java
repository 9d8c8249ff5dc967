/*
 * Shows the rows of a cursor that a support CursorLoader fetches off the main thread, using the
 * ContentDescriptor a subclass returns. reload() starts or restarts the loader under loaderId. The
 * shared callback builds each loader from the current descriptor, swaps every finished cursor into
 * the adapter and then passes it to the onCursorReady hook.
 */
package ru.seldalin.lists;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;

import ru.logs.Logs;
import ru.qualatix.common.lists.ContentDescriptor;

/**
 * Адаптер списка, загружающий данные асинхронно.
 * 
 * скормите в него {@link ContentDescriptor}
 * 
 */
public abstract class AsyncCursorAdapter extends ResourceCursorAdapter {
	
	/**
	 * Key of this adapter's loader in the activity's LoaderManager, so it must not collide with
	 * other loaders there.
	 */
	private final int loaderId;
	private FragmentActivity ctx;
	private LoaderManager.LoaderCallbacks<Cursor> callback;

	public AsyncCursorAdapter(int loaderId, Activity ctx, int layoutResId) {
		super(ctx, layoutResId, null, false);
		this.loaderId = loaderId;
		// The cast needs a FragmentActivity; any other Activity fails here with
		// ClassCastException.
		this.ctx = (FragmentActivity) ctx;
		// здесь создается лоадер, грузится и отображается курсор
		final Activity activity = ctx;
		callback = new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				// The descriptor is read each time a loader is created, so a restart through
				// reload picks up a changed descriptor.
				final ContentDescriptor d = getDescriptor();
				return new CursorLoader(activity, d.uri, d.projection, d.selection, d.selectionArgs, d.orderBy) {
					@Override
					public Cursor loadInBackground() {
						Logs.d("AsyncCursorAdapter", "loadInBackground; uri="+d.uri);
						// повышенный (foreground) приоритет потока загрузки
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
						Cursor c = super.loadInBackground();
						if (c != null) {
							// Watches observeUri, or uri when observeUri is null, so a change
							// reported on that URI makes the loader query again.
							c.setNotificationUri(AsyncCursorAdapter.this.ctx.getContentResolver(), d.observeUri != null ? d.observeUri : d.uri);
						}
						return c;
					};
				};
			}
			@Override
			public void onLoadFinished(Loader<Cursor> objectLoader, Cursor data) {
				Logs.d("AsyncCursorAdapter", "onLoadFinished");
				// The adapter gets the cursor first, so the hook runs with the adapter already
				// holding the new data.
				swapCursor(data);
				onCursorReady(data);
			}
			@Override
			public void onLoaderReset(Loader<Cursor> objectLoader) {
				// On reset the loader's cursor is going away, so the adapter drops it and the hook
				// receives null.
				swapCursor(null);
				onCursorReady(null);
			}
		};
	}

	public void onDestroy() {
	}

	public void reload() {
		// The first call uses initLoader; once a loader exists, restartLoader drops its result and
		// queries again through a new loader.
		if (ctx.getSupportLoaderManager().getLoader(loaderId) == null) {
			ctx.getSupportLoaderManager().initLoader(loaderId, null, callback);
		} else {
			ctx.getSupportLoaderManager().restartLoader(loaderId, null, callback);
		}
	}
	
	@Override
	public abstract void bindView(View view, Context context, Cursor cursor);
	
	/**
	 * Этот метод вызывается асинхронно после окончания загрузки курсора
	 * (или со значением null при сбросе загрузчика)
	 * 
	 * @param cursor загруженный курсор
	 */
	protected void onCursorReady(Cursor cursor){
		
	}
	
	/**
	 * Получить дескриптор загружаемых данных
	 * 
	 */
	protected abstract ContentDescriptor getDescriptor();




}
