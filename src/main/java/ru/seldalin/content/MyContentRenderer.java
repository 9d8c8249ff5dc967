/*
 * Returns the list row view for one data item, given a reusable view or null.
 */
package ru.seldalin.content;

import android.content.Context;
import android.view.View;

public interface MyContentRenderer<ContentType> {
    View getView(Context context, int pos, ContentType data, View view);
}
