/*
 * Callbacks that supply the indicator drawable for each direction and receive the swiped row's
 * position and id.
 */
package ru.seldalin.swipelist;

import android.graphics.drawable.Drawable;

public interface SwipeListHandler {

	Drawable getSwipeLeftDrawable();
	
	Drawable getSwipeRightDrawable();
	
	void onSwipe(int row, long rowId, Swipe type);
	
}
