/*
 * A LinearLayout that wraps a ListView with id android.R.id.list and turns sideways drags on its
 * rows into swipe events. onInterceptTouchEvent records the down event and the row under it, and
 * takes the gesture once the finger moves sideways more than twice the touch slop. onTouchEvent
 * then scrolls that row with the finger and adds the handler's indicator to the row background
 * past the threshold. On release it restores the row and calls the handler. downStart,
 * currentChildView and childBackgroundDrawable are shared across these steps, so rows respond only
 * after a down event has passed through interception.
 */
package ru.seldalin.swipelist;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

public class SwipeListView extends LinearLayout {

	private SwipeListHandler handler;

	public void setHandler(SwipeListHandler handler) {
		this.handler = handler;
	}

	public SwipeListView(Context context) {
		super(context);
		setClickable(true);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
	}
	
	/**
	 * Row being dragged; it is replaced mid-gesture if another row comes under the down point.
	 */
	private ViewGroup currentChildView;

	/**
	 * Copy of the last down event, used as the origin for deltaX and to locate the row.
	 */
	public MotionEvent downStart = null;

	/**
	 * Row background saved before an indicator layer is added, so it can be restored; one field
	 * shared by whichever row is current.
	 */
	private Drawable childBackgroundDrawable;

	private int swipeLeftView;
	
	private int swipeRightView;
	
	public void setSwipeLeftView(int swipeLeftView) {
		this.swipeLeftView = swipeLeftView;
	}
	
	public void setSwipeRightView(int swipeRightView) {
		this.swipeRightView = swipeRightView;
	}
	
	/**
	 * Maps an adapter position to the list's on-screen child; returns null for rows that are not
	 * visible and for invalid positions such as -1.
	 */
	private View getChildView(int wantedPosition) {
		ListView current = getList();
		final int firstPosition = current.getFirstVisiblePosition();
		final int wantedChild = wantedPosition - firstPosition;
		if (wantedChild < 0 || wantedChild >= current.getChildCount()) {
			return null;
		}
		return current.getChildAt(wantedChild);
	}

	private void updateCurrentChildView(Swipe type) {
		if (currentChildView != null) {
			ViewGroup newView = (ViewGroup) getChildView(getList()
					.pointToPosition((int) this.downStart.getX(),
							(int) this.downStart.getY()));

			if (!currentChildView.equals(newView)) {
				setCurrentListViewDistance(0, currentChildView);
				
				updateCurrentChildView(null, currentChildView);
				currentChildView = newView;
				updateCurrentChildView(type, currentChildView);
			} else {
				updateCurrentChildView(type, currentChildView);
			}
		}
	}
	
	/**
	 * Pins a bitmap indicator to the edge opposite the swipe, right for LEFT and left for RIGHT;
	 * other drawable types are returned unchanged.
	 */
	private Drawable getSwipeDrawable(Drawable d, Swipe type) {
		if (d instanceof BitmapDrawable) {
			BitmapDrawable b = (BitmapDrawable) d;
			b.setGravity(type == Swipe.LEFT ? Gravity.RIGHT : Gravity.LEFT);
		}
		return d;
	}

	/**
	 * Only a non-LayerDrawable background is saved. A repeated call during one drag therefore
	 * keeps the original, not the layer added by an earlier call, and a null type puts that
	 * original back.
	 */
	private void updateCurrentChildView(Swipe type, ViewGroup view) {
		if (view != null) {
			Drawable b = view.getBackground();
			if (!(b instanceof LayerDrawable)) {
				childBackgroundDrawable = b;
			}
			if (type == Swipe.LEFT) {
				view.setBackgroundDrawable(new LayerDrawable(
						new Drawable[] { childBackgroundDrawable,
								getSwipeDrawable(handler.getSwipeLeftDrawable(), type)
								}));
			} else if (type == Swipe.RIGHT) {
				view.setBackgroundDrawable(new LayerDrawable(
						new Drawable[] { childBackgroundDrawable,
								getSwipeDrawable(handler.getSwipeRightDrawable(), type)
								}));
			} else {
				view.setBackgroundDrawable(childBackgroundDrawable);
			}
		}
	}

	private void setCurrentListViewDistance(int pos) {
		if (currentChildView != null) {
			ViewGroup newView = (ViewGroup) getChildView(getList().pointToPosition(
					(int) this.downStart.getX(), (int) this.downStart.getY()));

			if (!currentChildView.equals(newView)) {
				setCurrentListViewDistance(0, currentChildView);
				updateCurrentChildView(null, currentChildView);
				currentChildView = newView;
				setCurrentListViewDistance(pos, currentChildView);
			} else {
				setCurrentListViewDistance(pos, currentChildView);
			}
		}
	}

	private void setCurrentListViewDistance(int pos, ViewGroup view) {
		if (view != null) {
			currentChildView.scrollTo(-pos, 0);
		}
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		ListView current = getList();
		boolean intercept = true;
		// While the list is hidden the layout takes every event; otherwise it takes a gesture only
		// after a large enough sideways move.
		if (current.getVisibility() == View.VISIBLE) {
			intercept = false;
			int min_move = 2;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (this.downStart != null) {
					this.downStart.recycle();
				}
				this.downStart = MotionEvent.obtain(event);

				currentChildView = (ViewGroup) getChildView(current
						.pointToPosition((int) this.downStart.getX(),
								(int) this.downStart.getY()));

				break;
			case MotionEvent.ACTION_MOVE: {
				float deltaX = event.getX() - downStart.getX();
				// Interception needs a horizontal move, in either direction, of more than twice
				// the touch slop: with a slop of 16 px that means over 32 px.
				if (Math.abs(deltaX) > ViewConfiguration.getTouchSlop()
						* min_move) {
					intercept = true;
				}
				break;
			}
			}
		}
		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ListView current = getList();
		boolean intercept = true;
		if (current.getVisibility() == View.VISIBLE) {
			if (downStart != null) {
				intercept = false;
				int min_width = 120; 
				// Same threshold as the list view: a third of the width, at most 120 px, so a 300
				// px layout needs a drag over 100 px.
				float targetWidth = Math.min(min_width, getWidth() / 3);
				
				float deltaX = event.getX() - downStart.getX();
				
				// The row follows the finger on every event, including the release, before the
				// release resets it.
				setCurrentListViewDistance((int) deltaX);

				boolean movedAcross = Math.abs(deltaX) > targetWidth;

				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Reset before onSwipe so the handler sees the row at rest with its own
					// background. A cancelled gesture is reset but swipes nothing.
					setCurrentListViewDistance(0);
					updateCurrentChildView(null);
					// Position and id are taken at the down point, the row where the drag started.
					if (movedAcross && event.getAction() == MotionEvent.ACTION_UP) {
						int pos = current.pointToPosition(
								(int) this.downStart.getX(),
								(int) this.downStart.getY());
						long id = current.pointToRowId(
								(int) this.downStart.getX(),
								(int) this.downStart.getY());
						if (deltaX > 0) {
							handler.onSwipe(pos, id, Swipe.RIGHT);
						} else {
							handler.onSwipe(pos, id, Swipe.LEFT);
						}
					}
				} else if (movedAcross) {
					if (deltaX > 0) {
						updateCurrentChildView(Swipe.RIGHT);
					} else {
						updateCurrentChildView(Swipe.LEFT);
					}
					intercept = true;
				} else {
					// Back under the threshold, the row's original background returns.
					updateCurrentChildView(null);
				}

			}
		}
		return intercept;
	}
	
	private ListView list;

	/**
	 * Looks the list up once and caches it; the touch methods rely on a ListView with id
	 * android.R.id.list being found inside this layout.
	 */
	private ListView getList() {
		if (list == null) {
			list = (ListView) findViewById(android.R.id.list);
		}
		return list;
	}
}
