/*
 * A plain View that draws progress as a light blue rectangle anchored at the left edge and
 * spanning the full height. setProgress stores a fraction and invalidates the view, so the next
 * onDraw scales the bar's width by that fraction.
 */
package ru.seldalin.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SimpleProgressBar extends View {
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    private double progress;//0-1

    public SimpleProgressBar(Context context) {
        super(context);
        init();
    }

    public SimpleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimpleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setProgress(double progress) {
        this.progress = progress;
        invalidate();
    }

    private void init() {
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(Color.parseColor("#99ccff"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width is the measured width times the fraction: 400 px at 0.25 gives a 100 px bar,
        // truncated to int when drawn.
        double w = getMeasuredWidth() * progress;
        canvas.drawRect(0, 0, (int) (w), getMeasuredHeight(), mPaintFill);
    }
}
