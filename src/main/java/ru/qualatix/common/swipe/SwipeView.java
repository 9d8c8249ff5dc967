package ru.qualatix.common.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Wraps the post content and turns a drag that starts where the content can go no further into an
 * action of the {@link SwipeDescriptor}: left at the right edge, right at the left edge, up at the
 * bottom, down at the top. A missing action (null) leaves the gesture to the children, as do all
 * other touches. While dragging, the action icon slides in from the edge; on release past the
 * threshold the action runs if it can.
 */
public class SwipeView extends FrameLayout
{

	private static final int NONE = 0;
	private static final int LEFT = 1;
	private static final int RIGHT = 2;
	private static final int UP = 3;
	private static final int DOWN = 4;

	private SwipeDescriptor descriptor;

	private final int touchSlop;
	/**
	 * Upper limit of the release threshold, 100dp; smaller views use a third of their size.
	 */
	private final float maxThreshold;

	private float downX;
	private float downY;
	/**
	 * Direction of the swipe in progress; NONE while there is none.
	 */
	private int direction = NONE;
	/**
	 * Set once a gesture turned out not to be a swipe, so the rest of it is left alone.
	 */
	private boolean ignored;
	private SwipeAction action;
	private Drawable icon;
	private float distance;

	public SwipeView(final Context c)
	{
		this(c, null);
	}

	public SwipeView(final Context c, final AttributeSet attrs)
	{
		super(c, attrs);
		touchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
		maxThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources()
				.getDisplayMetrics());
	}

	public void setDescriptor(SwipeDescriptor descriptor)
	{
		this.descriptor = descriptor;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event)
	{
		track(event);
		return direction != NONE;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// Without a swipe in progress the events come here only when no child takes the touch;
		// the gesture is then tracked from its first event.
		if (direction == NONE)
		{
			track(event);
			return true;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_MOVE:
				updateDistance(event);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				updateDistance(event);
				if (distance >= getThreshold() && action.canExecute())
				{
					action.execute();
				}
				stop();
				break;
			case MotionEvent.ACTION_CANCEL:
				stop();
				break;
		}
		return true;
	}

	private void track(final MotionEvent event)
	{
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				ignored = false;
				stop();
				break;
			case MotionEvent.ACTION_MOVE:
				if (direction == NONE && !ignored && descriptor != null)
				{
					start(event);
				}
				break;
		}
	}

	/**
	 * Once the finger has moved past the touch slop, the main direction of the move decides the
	 * action; the edge checks are made at this moment.
	 */
	private void start(final MotionEvent event)
	{
		final float dx = event.getX() - downX;
		final float dy = event.getY() - downY;
		if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop)
		{
			return;
		}
		int d;
		SwipeAction a;
		if (Math.abs(dx) > Math.abs(dy))
		{
			if (dx < 0)
			{
				d = LEFT;
				a = descriptor.isRight() ? descriptor.getLeftAction() : null;
			} else
			{
				d = RIGHT;
				a = descriptor.isLeft() ? descriptor.getRightAction() : null;
			}
		} else
		{
			if (dy < 0)
			{
				d = UP;
				a = descriptor.isBottom() ? descriptor.getUpAction() : null;
			} else
			{
				d = DOWN;
				a = descriptor.isTop() ? descriptor.getDownAction() : null;
			}
		}
		if (a == null)
		{
			ignored = true;
			return;
		}
		direction = d;
		action = a;
		icon = a.getIconResource() != 0 ? getResources().getDrawable(a.getIconResource()).mutate() : null;
		updateDistance(event);
		descriptor.enterMoveMode();
		invalidate();
	}

	/**
	 * Distance moved in the swipe direction; a move back past the start counts as 0.
	 */
	private void updateDistance(final MotionEvent event)
	{
		switch (direction)
		{
			case LEFT:
				distance = downX - event.getX();
				break;
			case RIGHT:
				distance = event.getX() - downX;
				break;
			case UP:
				distance = downY - event.getY();
				break;
			default:
				distance = event.getY() - downY;
				break;
		}
		distance = Math.max(0, distance);
	}

	private float getThreshold()
	{
		final float size = (direction == LEFT || direction == RIGHT) ? getWidth() : getHeight();
		return Math.min(maxThreshold, size / 3);
	}

	private void stop()
	{
		if (direction != NONE)
		{
			direction = NONE;
			action = null;
			icon = null;
			distance = 0;
			invalidate();
			descriptor.enterReadMode();
		}
	}

	@Override
	protected void dispatchDraw(final Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (direction != NONE && icon != null)
		{
			final int w = icon.getIntrinsicWidth();
			final int h = icon.getIntrinsicHeight();
			// The icon enters from the edge the finger moves away from, at most by the threshold.
			final int shift = (int)Math.min(distance, getThreshold());
			int left;
			int top;
			switch (direction)
			{
				case LEFT:
					left = getWidth() - shift;
					top = (getHeight() - h) / 2;
					break;
				case RIGHT:
					left = shift - w;
					top = (getHeight() - h) / 2;
					break;
				case UP:
					left = (getWidth() - w) / 2;
					top = getHeight() - shift;
					break;
				default:
					left = (getWidth() - w) / 2;
					top = shift - h;
					break;
			}
			icon.setBounds(left, top, left + w, top + h);
			// Half transparent until a release would run the action.
			icon.setAlpha(distance >= getThreshold() && action.canExecute() ? 255 : 128);
			icon.draw(canvas);
		}
	}
}
