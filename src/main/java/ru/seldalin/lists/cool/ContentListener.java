/*
 * Callback that receives a loaded cursor with its row count, or a change notice.
 */
package ru.seldalin.lists.cool;

import android.database.Cursor;

public interface ContentListener {
	public void onLoad(Cursor data, int count);
	public void onChange();
}
