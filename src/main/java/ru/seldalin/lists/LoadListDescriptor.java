/*
 * Callbacks for a flat list: row layout and binding, item clicks, the content query, and paged
 * loading from an offset.
 */
package ru.seldalin.lists;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import ru.qualatix.common.lists.ContentDescriptor;

public interface LoadListDescriptor
{
	void bindView(View view, Context context, Cursor cursor);
	void onItemClick(int pos, long id);
	int getRowLayout();
	ContentDescriptor getContentDescriptor();
	int loadPart(int offset, int count) throws Exception;
}
