/*
 * Builds or reuses a row view for a cursor placed on one data row.
 */
package ru.seldalin.lists.cool;

import android.database.Cursor;
import android.view.View;

public interface CoolViewAdapter {
	public View getView(View old, Cursor item);
}
