// Small replacement of the ViewFlow pager library, written for this project.
package org.taptwo.android.widget;

/**
 * A page that scrolls its own content horizontally. ViewFlow pages only when the content is at the
 * edge the drag comes from.
 */
public interface ScrollableWidget {
    boolean isLeft();

    boolean isRight();
}
