// Small replacement of the ViewFlow pager library, written for this project.
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Horizontal pager showing one adapter item per full-width page. The selected page and one
 * neighbour on each side are kept; the selected page is ACTIVE, the neighbours INACTIVE, and pages
 * leaving the flow are DETACHED and reused for new items. A drag pages only while the selected page
 * is at the edge the drag comes from (see ScrollableWidget).
 */
public class ViewFlow extends AdapterView<ViewFlowAdapter> {
    private static final int SIDE_BUFFER = 1;
    private static final int MAX_SCRAP = 2 * SIDE_BUFFER + 1;

    public interface ViewSwitchListener {
        void onSwitched(int position);
    }

    /**
     * A page in the flow and the item it was bound to.
     */
    private static class Page {
        View view;
        long id;
        int pos;
        int total;
        ViewState state;
    }

    private ViewFlowAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataChanged();
        }

        @Override
        public void onInvalidated() {
            onDataChanged();
        }
    };

    private SparseArray<Page> pages = new SparseArray<Page>();
    private final ArrayList<View> scrap = new ArrayList<View>();

    /**
     * The selected position and its item id; kept while no page is shown, so the same item is
     * selected again when data arrives.
     */
    private int position = INVALID_POSITION;
    private long selectedId = INVALID_ROW_ID;
    private int savedCount;

    private boolean desiredPending;
    private int desiredPosition;
    private Long desiredId;
    private SavedState restored;

    private ViewSwitchListener switchListener;
    private FlowIndicator indicator;
    private OnTouchListener touchListener;

    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private boolean scrollingEnabled = true;
    private int touchSlop;
    private final int flingVelocity;
    private boolean dragging;
    private float downX;
    private float downY;
    private int dragStartScrollX;

    public ViewFlow(Context context) {
        this(context, null);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        flingVelocity = (int) (600 * getResources().getDisplayMetrics().density);
    }

    @Override
    public ViewFlowAdapter getAdapter() {
        return adapter;
    }

    /**
     * The pages of the previous adapter are detached and destroyed. The selected item is looked up
     * again in the new data unless setDesiredPosition says otherwise.
     */
    @Override
    public void setAdapter(ViewFlowAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
            for (int i = 0; i < pages.size(); i++) {
                View v = pages.valueAt(i).view;
                this.adapter.onChangeViewState(v, ViewState.DETACHED);
                removeViewInLayout(v);
                destroyView(v);
            }
            pages.clear();
            for (View v : scrap) {
                destroyView(v);
            }
            scrap.clear();
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        onDataChanged();
    }

    /**
     * Selects the row whose id is postId, or else position pos (clamped), now if the data is
     * loaded, otherwise as soon as it is.
     */
    public void setDesiredPosition(int pos, Long postId) {
        desiredPending = true;
        desiredPosition = pos;
        desiredId = postId;
        restored = null;
        if (isDataReady()) {
            onDataChanged();
        }
    }

    @Override
    public View getSelectedView() {
        Page page = pages.get(position);
        return page != null ? page.view : null;
    }

    @Override
    public int getSelectedItemPosition() {
        return getSelectedView() != null ? position : INVALID_POSITION;
    }

    @Override
    public long getSelectedItemId() {
        return getSelectedView() != null ? selectedId : INVALID_ROW_ID;
    }

    /**
     * Moves to the given page, sliding when it is a neighbour.
     */
    @Override
    public void setSelection(int pos) {
        if (!isDataReady() || pos < 0 || pos >= savedCount || pos == position) {
            return;
        }
        dragging = false;
        scroller.forceFinished(true);
        boolean neighbour = Math.abs(pos - position) == 1;
        int from = getScrollX();
        showPosition(pos, null, true);
        int to = pos * getWidth();
        if (neighbour && getWidth() > 0) {
            scroller.startScroll(from, 0, to - from, 0, 300);
            invalidate();
        } else {
            scrollTo(to, 0);
        }
    }

    /**
     * True while a drag or the settling animation runs.
     */
    public boolean isScrolling() {
        return dragging || !scroller.isFinished();
    }

    /**
     * The number of items at the last data change.
     */
    public int getSavedCount() {
        return savedCount;
    }

    /**
     * The listener sees every touch event that reaches the flow; its result is ignored.
     */
    public void setTouchListener(OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setOnViewSwitchListener(ViewSwitchListener listener) {
        switchListener = listener;
    }

    /**
     * When false, a drag does not page; setSelection still does.
     */
    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    public void setFlowIndicator(FlowIndicator indicator) {
        this.indicator = indicator;
        if (indicator != null) {
            indicator.setViewFlow(this);
        }
    }

    /**
     * The horizontal drag, in pixels, before the flow takes the gesture.
     */
    public void setTouchSlop(int touchSlop) {
        this.touchSlop = touchSlop;
    }

    /**
     * Destroys every page; the flow shows nothing afterwards.
     */
    public void onDestroy() {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
            adapter = null;
        }
        for (int i = 0; i < pages.size(); i++) {
            destroyView(pages.valueAt(i).view);
        }
        pages.clear();
        for (View v : scrap) {
            destroyView(v);
        }
        scrap.clear();
        removeAllViewsInLayout();
    }

    private boolean isDataReady() {
        return adapter != null && !adapter.isClosed();
    }

    /**
     * Applies a pending restore or desired position, or else keeps the selected item (by id, then
     * by position).
     */
    private void onDataChanged() {
        savedCount = isDataReady() ? adapter.getCount() : 0;
        dragging = false;
        scroller.forceFinished(true);
        if (savedCount == 0) {
            for (int i = 0; i < pages.size(); i++) {
                detachPage(pages.valueAt(i));
            }
            pages.clear();
            requestLayout();
            if (indicator != null) {
                indicator.onSwitched(INVALID_POSITION);
            }
            return;
        }
        int target;
        Bundle state = null;
        boolean force = false;
        if (restored != null) {
            target = find(restored.selectedId, restored.position);
            if (adapter.getItemId(target) == restored.selectedId) {
                state = restored.pageState;
            }
            restored = null;
            force = true;
        } else if (desiredPending) {
            target = find(desiredId != null ? desiredId : INVALID_ROW_ID, desiredPosition);
            desiredPending = false;
            force = true;
        } else {
            target = find(selectedId, position);
        }
        showPosition(target, state, force);
        scrollTo(target * getWidth(), 0);
    }

    private int find(long id, int pos) {
        if (id != INVALID_ROW_ID) {
            for (int i = 0; i < savedCount; i++) {
                if (adapter.getItemId(i) == id) {
                    return i;
                }
            }
        }
        return Math.max(0, Math.min(pos, savedCount - 1));
    }

    /**
     * Selects target: keeps pages still showing a wanted item, detaches the others and binds the
     * missing ones, restores the selected page from state if given, then sends INACTIVE to the
     * neighbours and ACTIVE to the selected page if they are not already in that state.
     */
    private void showPosition(int target, Bundle state, boolean force) {
        int oldPosition = position;
        int from = Math.max(0, target - SIDE_BUFFER);
        int to = Math.min(savedCount - 1, target + SIDE_BUFFER);

        SparseArray<Page> old = pages;
        pages = new SparseArray<Page>();
        for (int p = from; p <= to; p++) {
            long id = adapter.getItemId(p);
            for (int i = 0; i < old.size(); i++) {
                Page page = old.valueAt(i);
                if (page.id == id) {
                    pages.put(p, page);
                    old.removeAt(i);
                    break;
                }
            }
        }
        for (int i = 0; i < old.size(); i++) {
            detachPage(old.valueAt(i));
        }

        for (int p = from; p <= to; p++) {
            Page page = pages.get(p);
            if (page == null) {
                page = new Page();
                View convert = scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
                page.view = adapter.getView(p, convert, this);
                if (convert != null && convert != page.view) {
                    destroyView(convert);
                }
                addViewInLayout(page.view, -1, new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT), true);
                pages.put(p, page);
            } else if (page.pos != p || page.total != savedCount) {
                adapter.getView(p, page.view, this);
            } else {
                continue;
            }
            page.id = adapter.getItemId(p);
            page.pos = p;
            page.total = savedCount;
        }

        position = target;
        selectedId = adapter.getItemId(target);
        Page selected = pages.get(target);
        if (state != null && selected.view instanceof SavingStateWidget) {
            ((SavingStateWidget) selected.view).restoreState(state);
        }

        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.valueAt(i);
            if (page != selected && page.state != ViewState.INACTIVE) {
                page.state = ViewState.INACTIVE;
                adapter.onChangeViewState(page.view, ViewState.INACTIVE);
            }
        }
        boolean activated = false;
        // A hidden flow (the tablet's post pane in FEEDS mode) activates its page once it is shown.
        if (selected.state != ViewState.ACTIVE && isShown()) {
            selected.state = ViewState.ACTIVE;
            adapter.onChangeViewState(selected.view, ViewState.ACTIVE);
            activated = true;
        }
        requestLayout();
        invalidate();

        if (force || activated || oldPosition != target) {
            if (switchListener != null) {
                switchListener.onSwitched(target);
            }
            if (indicator != null) {
                indicator.onSwitched(target);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (getSelectedView() != null && isShown()) {
            showPosition(position, null, false);
        }
    }

    private void detachPage(Page page) {
        adapter.onChangeViewState(page.view, ViewState.DETACHED);
        removeViewInLayout(page.view);
        if (scrap.size() < MAX_SCRAP) {
            scrap.add(page.view);
        } else {
            destroyView(page.view);
        }
    }

    private void destroyView(View v) {
        if (v instanceof SavingStateWidget) {
            ((SavingStateWidget) v).onDestroy();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(w, h);
        }
    }

    /**
     * Page p lies at p times the width; the flow is scrolled to the selected page.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        for (int i = 0; i < pages.size(); i++) {
            int p = pages.keyAt(i);
            pages.valueAt(i).view.layout(p * w, 0, p * w + w, h);
        }
        if (changed && !dragging) {
            scroller.forceFinished(true);
            scrollTo(Math.max(position, 0) * w, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            touchListener.onTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!scrollingEnabled || getSelectedView() == null) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // A touch during the settling animation takes the page over.
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                    startDrag(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    checkStartDrag(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                releaseVelocity();
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollingEnabled || getSelectedView() == null) {
            return false;
        }
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action != MotionEvent.ACTION_DOWN) {
            trackVelocity(ev);
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    checkStartDrag(ev);
                }
                if (dragging) {
                    int w = getWidth();
                    int min = Math.max(position - 1, 0) * w;
                    int max = Math.min(position + 1, savedCount - 1) * w;
                    int x = dragStartScrollX + (int) (downX - ev.getX());
                    scrollTo(Math.max(min, Math.min(max, x)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    int vx = 0;
                    if (action == MotionEvent.ACTION_UP && velocityTracker != null) {
                        velocityTracker.computeCurrentVelocity(1000);
                        vx = (int) velocityTracker.getXVelocity();
                    }
                    dragging = false;
                    settle(vx);
                }
                releaseVelocity();
                break;
        }
        return true;
    }

    private void checkStartDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (ev.getPointerCount() == 1 && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                && canPage(dx > 0)) {
            startDrag(ev);
        }
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        downX = ev.getX();
        dragStartScrollX = getScrollX();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * A rightward drag goes to the previous page, a leftward one to the next; the selected page
     * must be at that edge of its own content.
     */
    private boolean canPage(boolean toPrevious) {
        if (toPrevious ? position <= 0 : position >= savedCount - 1) {
            return false;
        }
        View v = getSelectedView();
        if (v instanceof ScrollableWidget) {
            try {
                return toPrevious ? ((ScrollableWidget) v).isLeft() : ((ScrollableWidget) v).isRight();
            } catch (RuntimeException e) {
                // The edge cannot be told, so the drag pages.
                return true;
            }
        }
        return true;
    }

    /**
     * After a drag: a fling or more than half a page moves to the neighbour, anything else slides
     * back.
     */
    private void settle(int vx) {
        int w = getWidth();
        int delta = getScrollX() - position * w;
        int target = position;
        if ((vx < -flingVelocity && delta > 0) || (delta > w / 2 && vx <= flingVelocity)) {
            target = Math.min(position + 1, savedCount - 1);
        } else if ((vx > flingVelocity && delta < 0) || (delta < -w / 2 && vx >= -flingVelocity)) {
            target = Math.max(position - 1, 0);
        }
        if (target != position) {
            showPosition(target, null, false);
        }
        int from = getScrollX();
        scroller.startScroll(from, 0, target * w - from, 0, 300);
        invalidate();
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void releaseVelocity() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        View v = getSelectedView();
        if (v != null) {
            ss.position = position;
            ss.selectedId = selectedId;
            if (v instanceof SavingStateWidget) {
                ss.pageState = new Bundle();
                ((SavingStateWidget) v).saveState(ss.pageState);
            }
        }
        return ss;
    }

    /**
     * The saved item is selected again (by id, then by position) when data is there, and the page
     * is bound before its saved state is restored.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        if (ss.position != INVALID_POSITION) {
            restored = ss;
            desiredPending = false;
            if (isDataReady()) {
                onDataChanged();
            }
        }
    }

    static class SavedState extends BaseSavedState {
        int position = INVALID_POSITION;
        long selectedId = INVALID_ROW_ID;
        Bundle pageState;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            position = in.readInt();
            selectedId = in.readLong();
            pageState = in.readBundle(SavedState.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
            out.writeLong(selectedId);
            out.writeBundle(pageState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
