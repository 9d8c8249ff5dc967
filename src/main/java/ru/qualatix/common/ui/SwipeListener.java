package ru.qualatix.common.ui;

/**
 * Position and id belong to the row under the initial touch, not the release point.
 */
public interface SwipeListener
{
	/**
	 * Notify about swipe in ListView
	 */
	void onSwipe(int position, long id, Swipe swipeType);
}
