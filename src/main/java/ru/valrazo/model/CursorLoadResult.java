/*
 * Immutable bundle handing back a loaded cursor with its count and, for each of the list's two
 * ends, a reached flag and an auto-load flag.
 */
package ru.valrazo.model;

import android.database.Cursor;

public class CursorLoadResult {
	public final Cursor cursor;
	public final int count;
	public final boolean endReached;
	public final boolean startReached;
	public final boolean endAutoLoad;
	public final boolean startAutoLoad;

	public CursorLoadResult(Cursor cursor, int count, boolean endReached, boolean startReached, boolean endAutoLoad, boolean startAutoLoad) {
		this.cursor = cursor;
		this.count = count;
		this.endReached = endReached;
		this.startReached = startReached;
		this.endAutoLoad = endAutoLoad;
		this.startAutoLoad = startAutoLoad;
	}
}
