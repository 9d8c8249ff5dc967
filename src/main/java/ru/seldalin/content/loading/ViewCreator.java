/*
 * Makes a new view for the adapter's loading rows when none can be reused.
 */
package ru.seldalin.content.loading;

import android.view.View;

public interface ViewCreator {
    View create();
}
