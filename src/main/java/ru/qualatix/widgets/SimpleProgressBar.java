/*
 * Fills a horizontal bar from the left edge across a fraction of the view's measured width, using
 * one fill paint that every constructor sets up through init. setProgress stores that fraction and
 * invalidates, so the next onDraw paints the new width.
 */
package ru.qualatix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SimpleProgressBar extends View {
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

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

    /**
     * A fraction of the width: 0.5 on a 200-pixel-wide view fills 100 pixels.
     */
    private double progress;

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

        // With progress 0.25 and a measured width of 400, w is 100.0, so the rectangle spans x 0
        // to 100 at full height.
        double w = getMeasuredWidth() * progress;

        canvas.drawRect(0, 0, (int)w, getMeasuredHeight(), mPaintFill);
    }

}
