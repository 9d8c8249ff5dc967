// Small replacement of the ViewFlow pager library, written for this project.
package org.taptwo.android.widget;

/**
 * State of a page in a ViewFlow: the selected page is ACTIVE, its kept neighbours are INACTIVE, a
 * page leaving the flow (to be reused or destroyed) is DETACHED.
 */
public enum ViewState {
    ACTIVE, INACTIVE, DETACHED
}
