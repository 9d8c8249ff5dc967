// Small replacement of the ViewFlow pager library, written for this project.
package org.taptwo.android.widget;

/**
 * Shows which page of a ViewFlow is selected.
 */
public interface FlowIndicator {
    void setViewFlow(ViewFlow view);

    /**
     * Called after each selection change and after the flow's data changed.
     */
    void onSwitched(int position);
}
