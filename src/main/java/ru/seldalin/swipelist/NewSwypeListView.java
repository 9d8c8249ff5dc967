/*
 * A ListView that lets the user drag a row sideways and reports a long enough drag as a left or
 * right swipe. Both touch callbacks pass each event to processTouchEvent. That method records the
 * down event, picks the row under it, slides the row by scrolling its content and, on release,
 * calls the listener. The moved flag is shared state: once it is set, both callbacks return true,
 * so the list keeps the gesture instead of scrolling or clicking.
 */
package ru.seldalin.swipelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.logs.Logs;

public class NewSwypeListView extends ListView {

	public NewSwypeListView(Context context) {
		super(context);
	}
	
	public NewSwypeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NewSwypeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Rightward drag distance in pixels past which a gesture becomes a row drag; it is compared
	 * only against a positive deltaX.
	 */
	public static final int MIN_MOVEMENT = 50;
	
	/**
	 * Row view under the down point; it is scrolled during the drag and reset on release or
	 * cancel.
	 */
	private ViewGroup currentRow;
	
	/**
	 * Copy of the down event, used as the origin for deltaX and to find the row; the previous copy
	 * is recycled on each new down.
	 */
	private MotionEvent downStart;
	
	private boolean moved;
	
	/**
	 * View ids looked up inside the current row and shown as the left or right indicator.
	 */
	private int swipeLeftView;
	
	private int swipeRightView;
	
	private SwipeListHandler listener;
	
	public void setSwipeLeftView(int swipeLeftView) {
		this.swipeLeftView = swipeLeftView;
	}
	
	public void setSwipeRightView(int swipeRightView) {
		this.swipeRightView = swipeRightView;
	}
	
	public void setListener(SwipeListHandler listener) {
		this.listener = listener;
	}
	
	/**
	 * Adapter positions are converted to child indexes by subtracting the first visible position.
	 * A point between rows gives INVALID_POSITION (-1), which yields a negative index and so
	 * returns null, as does a row that is off screen.
	 */
	private View getChildView(int wantedPosition) {
		final int firstPosition = getFirstVisiblePosition();
		final int wantedChild = wantedPosition - firstPosition;
		if (wantedChild < 0 || wantedChild >= getChildCount()) {
			return null;
		}
		return getChildAt(wantedChild);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		processTouchEvent(event);
		
		// Once a drag has started the list intercepts, so children get a cancel and later events
		// arrive at onTouchEvent.
		boolean ret = moved || super.onInterceptTouchEvent(event);
		if (Logs.enabled) Logs.d("SwipeList", "onInterceptTouchEvent() returned=" + ret);
		return ret; 
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		processTouchEvent(event);
		
		boolean ret = moved || super.onTouchEvent(event);
		if (Logs.enabled) Logs.d("SwipeList", "onTouchEvent() returned=" + ret);
		return ret;
	}
	
	public void processTouchEvent(MotionEvent event) {
		// Swipe threshold is a third of the width, capped at 120 px: a 300 px wide list gives 100,
		// and a 480 px list gives 120.
		int min_width = 120; 
		float targetWidth = Math.min(min_width, getWidth() / 3);
		switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	// Each gesture starts undragged; obtain copies the event because the framework reuses
        	// the instance it passes in.
        	moved = false;
            if (downStart != null) {
            	downStart.recycle();
            }
            downStart = MotionEvent.obtain(event);
			// A down between rows or outside any row leaves currentRow null, so later scrolling
			// does nothing.
			currentRow = (ViewGroup) getChildView(pointToPosition((int) downStart.getX(), (int) downStart.getY()));
			break;
        case MotionEvent.ACTION_UP:
        	if (moved) {
				float deltaX = event.getX() - downStart.getX();
					
				boolean movedAcross = Math.abs(deltaX) > targetWidth;
				
				// The row snaps back to rest before the listener is told about the swipe.
				moved = false;
				setCurrentRowPosition(0);
				
				if (movedAcross) {
					// Position and id come from the down point, so the swipe is reported for the
					// row where the drag began.
					int pos = pointToPosition((int) downStart.getX(), (int) this.downStart.getY());
					long id = pointToRowId((int) downStart.getX(), (int) this.downStart.getY());
					if (deltaX > 0) {
						if (listener != null) {
							listener.onSwipe(pos, id, Swipe.RIGHT);
						}
					} else {
						if (listener != null) {
							listener.onSwipe(pos, id, Swipe.LEFT);
						}
					}
				}
        	}
            break;
        case MotionEvent.ACTION_MOVE:
			float deltaX = event.getX() - downStart.getX();
				
        	// Only a drag of more than 50 px to the right starts row movement. After that the row
        	// follows the finger both ways, and a net leftward drag past the threshold on release
        	// is reported as LEFT.
        	if (!moved && deltaX > MIN_MOVEMENT) {
        		moved = true;
        	}
        	if (moved) {
        		// A negative scroll x shifts the row's content right by deltaX pixels.
        		setCurrentRowPosition((int) deltaX);
        	}
           break;
        case MotionEvent.ACTION_CANCEL:
        	// A cancelled drag puts the row back without a swipe.
        	moved = false;
        	setCurrentRowPosition(0);
        	break;
		}
	}
	

	/**
	 * Shows one indicator and hides the other according to type, and a null type hides both. If a
	 * different row now lies under the down point, the old row is scrolled back and its indicators
	 * hidden first.
	 */
	private void updateCurrentChildView(Swipe type) {
		if (currentRow != null) {
			ViewGroup newView = (ViewGroup) getChildView(pointToPosition((int) this.downStart.getX(), (int) this.downStart.getY()));
			
			if (!currentRow.equals(newView)) {
				currentRow.scrollTo(0, 0);
				updateCurrentChildView(null, currentRow);
				currentRow = newView;
				updateCurrentChildView(type, currentRow);
			} else {
				updateCurrentChildView(type, currentRow);
			}
		}
	}
	
	private void updateCurrentChildView(Swipe type, ViewGroup view) {
		if (view != null) {
			View left = currentRow.findViewById(swipeLeftView);
			View right = currentRow.findViewById(swipeRightView);
			if (left != null) left.bringToFront();
			if (right != null) right.bringToFront();
			if (type == null) {
				if (left != null) left.setVisibility(View.INVISIBLE);
				if (right != null) right.setVisibility(View.INVISIBLE);
			} else if (type == Swipe.LEFT) {
				if (right != null) right.setVisibility(View.INVISIBLE);
				if (left != null) left.setVisibility(View.VISIBLE);
			} else {
				if (left != null) left.setVisibility(View.INVISIBLE);
				if (right != null) right.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Scrolls the tracked row to -pos. If another row now lies under the down point, for example
	 * after the list scrolled, the old row is reset and its indicators hidden before the new row
	 * is moved.
	 */
	private void setCurrentRowPosition(int pos) {
		if (currentRow != null) {
			ViewGroup newView = (ViewGroup) getChildView(pointToPosition((int) this.downStart.getX(), (int) this.downStart.getY()));
			
			if (!currentRow.equals(newView)) {
				currentRow.scrollTo(0, 0);
				updateCurrentChildView(null, currentRow);
				currentRow = newView;
				if (currentRow != null) {
					currentRow.scrollTo(-pos, 0);
				}
			} else {
				currentRow.scrollTo(-pos, 0);
			}
		}
	}
	
}
