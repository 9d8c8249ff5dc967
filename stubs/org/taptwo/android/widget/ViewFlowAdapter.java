// Small replacement of the ViewFlow pager library, written for this project.
package org.taptwo.android.widget;

import android.view.View;
import android.widget.Adapter;

/**
 * Adapter of a ViewFlow; it is told when one of its pages changes state.
 */
public interface ViewFlowAdapter extends Adapter {
    void onChangeViewState(View view, ViewState state);

    /**
     * True while there is no data to read; the flow then asks for no item.
     */
    boolean isClosed();
}
