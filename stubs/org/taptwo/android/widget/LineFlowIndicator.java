// Small replacement of the ViewFlow pager library, written for this project.
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A thin bar with a marker whose place along the bar follows the selected page, so it suits any
 * number of pages. Height defaults to 3dp.
 */
public class LineFlowIndicator extends View implements FlowIndicator {
    private final Paint trackPaint = new Paint();
    private final Paint markerPaint = new Paint();
    private ViewFlow viewFlow;
    private int position;

    public LineFlowIndicator(Context context) {
        super(context);
        init();
    }

    public LineFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        trackPaint.setColor(0x33888888);
        markerPaint.setColor(0xff99ccff);
    }

    public void setViewFlow(ViewFlow view) {
        viewFlow = view;
        position = view.getSelectedItemPosition();
        invalidate();
    }

    public void onSwitched(int position) {
        this.position = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = viewFlow != null ? viewFlow.getSavedCount() : 0;
        if (count <= 0 || position < 0) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(0, 0, w, h, trackPaint);
        // The marker is one page wide, but never narrower than the bar is tall.
        float marker = Math.max(w / count, h);
        float left = count > 1 ? (w - marker) * Math.min(position, count - 1) / (count - 1) : 0;
        canvas.drawRect(left, 0, left + marker, h, markerPaint);
    }
}
