/*
 * Shows a descriptor's cursor as list rows, adding a progress row before or after the data while
 * the descriptor reports loading at that end. The constructor registers the adapter as a listener
 * and calls onChange, which asks the descriptor to load from position 0. The descriptor answers
 * through onLoad, which stores the cursor and count and notifies every registered DataSetObserver.
 * When a start row is shown, positions shift by one, and getItem, getItemId, getView and
 * getItemViewType all account for that shift.
 */
package ru.seldalin.lists.cool;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import java.util.HashSet;
import java.util.Set;

public final class CoolListAdapter implements ListAdapter, ContentListener {
	private Cursor cursor;
	private int count;
	private final CoolContentDescriptor descriptor;
	private final CoolViewAdapter view;
	private Set<DataSetObserver> observers = new HashSet<DataSetObserver>(2);
	
	private int rowIdColumn = -1;

	public CoolListAdapter(CoolContentDescriptor descriptor, CoolViewAdapter view) {
		this.descriptor = descriptor;
		this.view = view;
		this.descriptor.addContentListener(this);
		onChange();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	@Override
	public int getCount() {
		// Example: 20 loaded rows with both ends loading gives 22 positions; with neither end
		// loading it gives 20.
		int real = count;
		if (descriptor.isStartLoading()) {
			real++;
		}
		if (descriptor.isEndLoading()) {
			real++;
		}
		
		return real;
	}

	@Override
	public Cursor getItem(int pos) {
		Cursor item;
		if (cursor == null) {
			item = null;
		}
		else {
			// A start progress row takes position 0, so position 1 maps to cursor row 0.
			int needed = pos;
			if (descriptor.isStartLoading()) {
				needed--;
			}
			
			// The shared cursor itself is moved and returned, so an item stays on this row only
			// until the next getItem call.
			cursor.moveToPosition(needed);
			
			item = cursor;
		}
		
		return item;
	}

	@Override
	public long getItemId(int pos) {
		// Progress rows get fixed ids, -1 for the start row and -2 for the end row; data rows use
		// the _ID column found in onLoad.
		int type = getItemViewType(pos);
		switch (type) {
		case 0: {
			return getItem(pos)
					.getLong(rowIdColumn);
		}
		case 1: {
			return -1;
		}
		default: {
			return -2;
		}
		}
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int pos, View old, ViewGroup parent) {
		if (descriptor.isStartLoading() &&
				pos == 0) {
			return old != null ? old : new ProgressBar(parent.getContext());
		}
		
		// Example: with count 20, the end row is position 21 when a start row is shown, otherwise
		// it is position 20.
		if (descriptor.isEndLoading() &&
				((descriptor.isStartLoading() && pos == count + 1) ||
						(!descriptor.isStartLoading() && pos == count))) {
			return old != null ? old : new ProgressBar(parent.getContext());
		}
		
		return view.getView(old, getItem(pos));
	}

	@Override
	public int getItemViewType(int pos) {
		int type;
		
		if (descriptor.isStartLoading() &&
				pos == 0) {
			type = 1;
		}
		else if (descriptor.isEndLoading() &&
				((descriptor.isStartLoading() && pos == count + 1) ||
						(!descriptor.isStartLoading() && pos == count))) {
			type = 2;
		}
		else {
			type = 0;
		}
		
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void onChange() {
		descriptor.loadData(0);
	}

	@Override
	public void onLoad(Cursor data, int count) {
		this.cursor = data;
		this.count = count;
		
		if (data != null) {
			// Throws when the cursor has no _ID column; cursor and count are already replaced by
			// then, and observers are not notified.
			rowIdColumn = data.getColumnIndexOrThrow(BaseColumns._ID);
		}
		else {
			rowIdColumn = -1;
		}
		
		for (DataSetObserver dso : observers) {
			dso.onChanged();
		}
	}
}
