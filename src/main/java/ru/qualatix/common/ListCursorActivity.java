/*
 * Base screen that shows a list backed by a Cursor loaded through the support LoaderManager. A
 * subclass calls setContentView with a layout holding android.R.id.list and android.R.id.empty
 * (android.R.id.hint is optional), and supplies the row layout, the cursor and the row binding.
 * setContentView then creates the adapter and starts loader 1. Each loader callback swaps the
 * adapter's cursor and switches between the loading, empty and list views. refresh restarts the
 * same loader, so it depends on setContentView having run first.
 */
package ru.qualatix.common;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public abstract class ListCursorActivity extends FragmentActivity{
	private ListView listView;
	private View emptyView;
	private Adapter adapter;
	private View loadingView;
	private Callbacks callbacks;
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		listView = (ListView) findViewById(android.R.id.list);
		emptyView = findViewById(android.R.id.empty);
		loadingView = findViewById(android.R.id.hint);
		
		adapter = new Adapter(this, getRowLayout());
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListCursorActivity.this.onListItemClick(listView, parent, position, id);
			}
		});		
		callbacks = new Callbacks();
		// Loader id 1 is shared with refresh, and the Callbacks instance is kept in a field so
		// restartLoader can reuse it.
		getSupportLoaderManager().initLoader(1, null, callbacks).forceLoad();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Only when the activity is recreated with saved state is the loader restarted to query
		// the cursor again.
		if (savedInstanceState!=null) refresh();
	}
	
	public ListView getListView(){
		return listView;
	}

	/**
	 * Three states: no cursor yet means loading (the hint view is shown if present), a cursor with
	 * zero rows shows the empty view, and otherwise the list is shown.
	 */
	private void updateLoadStatus() {
		if (adapter.getCursor()==null) {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			if (loadingView!=null) loadingView.setVisibility(View.VISIBLE);
		} else if (adapter.getCursor().getCount()==0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			if (loadingView!=null) loadingView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			if (loadingView!=null) loadingView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * from and to are parallel arrays: the column named from[i] fills view to[i]. idx advances
	 * even when a view is missing, so the pairs stay aligned. Column indexes come from the
	 * adapter's map, so a name unknown to the current cursor gives -1.
	 */
	protected void bindValues(View view, Cursor cursor, String[] from, int[] to){
		int idx=0;
		for (int id : to){
			View v = view.findViewById(id);

			if (v != null) {
				final String text = cursor.getString(adapter.getColumnIndex(from[idx]));

				if (v instanceof TextView) {
					((TextView) v).setText(text);					
				} else {
					throw new IllegalStateException(v.getClass().getName()+" is not a  view that can be bounds by this SimpleCursorAdapter");
				}
			}
			idx++;
		}		
	}

	protected void onLoadFinished(Cursor cursor){}

	protected abstract void bindView(View view, Context context, Cursor c);

	protected abstract int getRowLayout();

	protected abstract Cursor openCursor();
	
	protected boolean isEnabled(int pos){
		return true;
	}

	public class Adapter extends ResourceCursorAdapter {
		private Map<String, Integer> columnMap = new HashMap<String, Integer>();

		public Adapter(Context context, int layout) {
			super(context, layout, null, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ListCursorActivity.this.bindView(view, context, cursor);
		}

		@Override
		public void changeCursor(Cursor newCursor) {
			super.changeCursor(newCursor);
			// The name-to-index map is rebuilt on every cursor swap, and it is left empty when the
			// cursor is null.
			findColumns();
		}

		public int getColumnIndex(String name) {
			final Integer res = columnMap.get(name);
			// Returns -1 for a column the current cursor lacks, or when there is no cursor.
			return (res != null) ? res.intValue() : -1;
		}

		private void findColumns() {
			columnMap.clear();
			if (getCursor() != null) {
				for (int i = 0; i < getCursor().getColumnCount(); i++) {
					columnMap.put(getCursor().getColumnName(i), i);
				}
			}
		}
		
		@Override
		public boolean isEnabled(int position) {
			return ListCursorActivity.this.isEnabled(position);
		}
	}

	private class Callbacks implements LoaderManager.LoaderCallbacks<Cursor> {
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CustomCursorLoader(ListCursorActivity.this) {
				
				protected void onForceLoad() {
					super.onForceLoad();
					// Runs as a load starts; while the adapter still has no cursor, this shows the
					// loading view.
					ListCursorActivity.this.updateLoadStatus();
				}				
				
				protected Cursor openCursor() {
					Log.d("ValraZo", "ListCursorActivity#openCursor");
					return ListCursorActivity.this.openCursor();
				}
			};
		}

		public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
			// changeCursor also closes the previous cursor, as CursorAdapter does.
			ListCursorActivity.this.adapter.changeCursor(cursor);
			ListCursorActivity.this.updateLoadStatus();
			// The subclass hook runs only for a non-null result.
			if (cursor != null) {
				ListCursorActivity.this.onLoadFinished(cursor);
			}
		}

		public void onLoaderReset(Loader<Cursor> cursorLoader) {
			// Dropping the cursor returns the screen to the loading state.
			ListCursorActivity.this.adapter.changeCursor(null);
			ListCursorActivity.this.updateLoadStatus();
		}
	}
	
	public Adapter getAdapter(){
		return adapter;
	}

	protected void refresh() {
		getSupportLoaderManager().restartLoader(1, null, callbacks);
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id){
	}
}
