// Small replacement of the ViewFlow pager library, written for this project.
package org.taptwo.android.widget;

import android.os.Bundle;

/**
 * A page whose state ViewFlow saves and restores with its own, and which it destroys when the page
 * is no longer used.
 */
public interface SavingStateWidget {
    void saveState(Bundle saveTo);

    void restoreState(Bundle restoreFrom);

    void onDestroy();
}
