/*
 * Layout that wraps a ListView with id android.R.id.list and turns horizontal drags over a row
 * into swipes. A down event is copied into downStart and fixes the row under it as
 * currentChildView. Once the horizontal drag exceeds twice the touch slop, the layout intercepts
 * the gesture and onTouchEvent takes over. During the drag, the row's first child is shifted by
 * the drag distance, and past the target width the swipe_left or swipe_right view is shown. On
 * release past that width, each listener receives the row position, row id and direction.
 */
package ru.qualatix.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.LinkedList;
import java.util.List;

import ru.qualatix.myreader.R;

/** Swipe view extended {@link LinearLayout} */
public class SwipeListView extends LinearLayout
{

	/**
	 * Copy of the last ACTION_DOWN, recycled before replacement; both touch handlers read it
	 * without a null check, so a down must come first.
	 */
	public MotionEvent downStart = null;

	private List<SwipeListener> listeners = new LinkedList<SwipeListener>();

	/**
	 * Row under the down point, or null when the point is on no visible row.
	 */
	private ViewGroup currentChildView;

	public SwipeListView(final Context c)
	{
		super(c);
		setClickable(true);
	}

	public SwipeListView(final Context c, final AttributeSet attrs)
	{
		super(c, attrs);
		setClickable(true);
	}

	public SwipeListView(final Context c, final AttributeSet attrs, final int defStyle)
	{
		super(c, attrs, defStyle);
		setClickable(true);
	}

	private ListView getList()
	{
		return (ListView)findViewById(android.R.id.list);
	}

	/**
	 * Gets a child view from list, or null if it is not displayed on screen
	 */
	private View getChildView(final int wantedPosition)
	{
		ListView listView = getList();
		final int firstPosition = listView.getFirstVisiblePosition();
		// Adapter position to child index: first visible 10 and wanted 12 give child 2; an invalid
		// position of -1 gives a negative index and null.
		int wantedChild = wantedPosition - firstPosition;

		if (wantedChild < 0 || wantedChild >= listView.getChildCount())
			return null;

		// Return the view we found
		return listView.getChildAt(wantedChild);
	}

	private void updateCurrentChildView(final Swipe type)
	{
		if (currentChildView != null)
		{
			// If another view now sits under the down point, the old row is scrolled back and its
			// indicators hidden before switching to the new one.
			ViewGroup newView = ((ViewGroup)getChildView(getList().pointToPosition(
					(int)downStart.getX(), (int)downStart.getY())));
			if (!currentChildView.equals(newView))
			{
				setCurrentListViewDistance(0, currentChildView);
				updateCurrentChildView(null, currentChildView);
				currentChildView = newView;
				updateCurrentChildView(type, currentChildView);
			} else
				updateCurrentChildView(type, currentChildView);
		}
	}

	private void updateCurrentChildView(final Swipe type, ViewGroup view)
	{
		if (view != null)
		{
			View left = currentChildView.findViewById(R.id.swipe_left);
			View right = currentChildView.findViewById(R.id.swipe_right);
			// bringToFront moves each indicator to the top of its parent's drawing order, so a
			// visible one draws over the shifted content.
			if (left != null) left.bringToFront();
			if (right != null) right.bringToFront();
			// null hides both indicators; LEFT shows only swipe_left; RIGHT shows only
			// swipe_right.
			if (type == null)
			{
				if (left != null) left.setVisibility(GONE);
				if (right != null) right.setVisibility(GONE);
			} else if (type == Swipe.LEFT)
			{
				if (right != null) right.setVisibility(GONE);
				if (left != null) left.setVisibility(VISIBLE);
			} else
			{
				if (left != null) left.setVisibility(GONE);
				if (right != null) right.setVisibility(VISIBLE);
			}
		}
	}

	private void setCurrentListViewDistance(final int pos)
	{
		if (currentChildView != null)
		{
			ViewGroup newView = ((ViewGroup)getChildView(getList().pointToPosition(
					(int)downStart.getX(), (int)downStart.getY())));
			if (!currentChildView.equals(newView))
			{
				setCurrentListViewDistance(0, currentChildView);
				updateCurrentChildView(null, currentChildView);
				currentChildView = newView;
				setCurrentListViewDistance(pos, currentChildView);
			} else
				setCurrentListViewDistance(pos, currentChildView);
		}
	}

	private void setCurrentListViewDistance(final int pos, ViewGroup view)
	{
		if (view != null)
		{
			// Only the row's first child moves: a drag of 50 gives scrollTo(-50, 0), shifting its
			// content 50 px right.
			final View rel = currentChildView.getChildAt(0);
			rel.scrollTo(-pos, 0);
		}
	}

	/** Event handler */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// Recycling the old copy keeps a single obtained event alive at a time.
				if (downStart != null)
					downStart.recycle();
				downStart = MotionEvent.obtain(event);
				currentChildView = ((ViewGroup)getChildView(getList().pointToPosition(
						(int)downStart.getX(), (int)downStart.getY())));
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaX = event.getX() - downStart.getX();
				// Only horizontal distance is checked, so vertical drags stay with the list for
				// scrolling.
				if (Math.abs(deltaX) > ViewConfiguration.getTouchSlop() * 2)
					return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// A third of the width, capped at 120 px: width 300 gives 100, width 600 gives 120.
		final float targetWidth = Math.min(120, getWidth() / 3);
		boolean returnVal = false;

		float deltaX = event.getX() - downStart.getX();

		// The row follows the finger on every event, including up and cancel, before the reset
		// below.
		setCurrentListViewDistance((int)deltaX);

		final boolean movedAcross = Math.abs(deltaX) > targetWidth;

		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			// reset it; a cancelled gesture is no swipe
			setCurrentListViewDistance(0);
			updateCurrentChildView(null);

			// Position and id come from the down point, so listeners get the row first touched;
			// positive deltaX is reported as RIGHT.
			if (movedAcross && event.getAction() == MotionEvent.ACTION_UP)
			{
				int pos = getList().pointToPosition((int)downStart.getX(), (int)downStart.getY());
				long id = getList().pointToRowId((int)downStart.getX(), (int)downStart.getY());

				if (deltaX > 0)
					for (SwipeListener listener : listeners)
						listener.onSwipe(pos, id, Swipe.RIGHT);
				else
					for (SwipeListener listener : listeners)
						listener.onSwipe(pos, id, Swipe.LEFT);

			}
			returnVal = false;
		} else if (movedAcross)
		{
			if (deltaX > 0)
				updateCurrentChildView(Swipe.RIGHT);
			else
				updateCurrentChildView(Swipe.LEFT);
			// Past the threshold the event is consumed; below it the indicators are hidden and
			// false is returned.
			returnVal = true;
		} else
		{
			updateCurrentChildView(null);
			returnVal = false;
		}
		return returnVal;
	}

	/**
	 * Listeners are called in the order added, once per registration.
	 */
	public void addOnCrossListener(SwipeListener listener)
	{
		listeners.add(listener);
	}

}
