/*
 * Draws a circular progress ring. The constructor builds two stroke paints, setProgress clamps the
 * value and asks for a redraw, and onDraw fits a square into the padded area, drawing a full grey
 * ring and the coloured arc over it. The progress field is the only state the setter and the
 * drawing share.
 */
package com.lorderel.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lorderel.app.R;

/**
 * A ring that fills clockwise from the top as the progress (0 to 100) rises.
 */
public class DonutProgress extends View {

    private static final int MAX = 100;

    private Paint unfinishedPaint;
    private Paint finishedPaint;
    private RectF ringRect = new RectF();
    private int progress = 0;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 3 dp in pixels: at a density of 2.0 the stroke is 6 px. Both paints use this width, and
        // onDraw reads it back to set the inset.
        float strokeWidth = 3 * getResources().getDisplayMetrics().density;

        unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(strokeWidth);
        unfinishedPaint.setColor(Color.LTGRAY);

        finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(strokeWidth);
        // The finished colour is resolved once, from R.color.colorPrimary, when the view is built.
        finishedPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        // invalidate schedules onDraw so that the new value shows.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A stroke is centred on its path, so the rectangle is pulled in by half the stroke width
        // to keep the whole ring inside the padding.
        float inset = finishedPaint.getStrokeWidth() / 2;
        // The smaller content side makes the ring a circle. A 100×80 view without padding and a 6
        // px stroke gives size 80, inset 3 and the rectangle 3, 3, 77, 77, placed at the top left.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + inset;
        float top = getPaddingTop() + inset;
        ringRect.set(left, top, left + size - 2 * inset, top + size - 2 * inset);

        // The grey full circle goes first, so the finished arc is drawn over it.
        canvas.drawArc(ringRect, 0, 360, false, unfinishedPaint);
        // -90 degrees is twelve o'clock, and the float sweep of progress × 3.6 runs clockwise: 25
        // gives 90 degrees, ending at three o'clock.
        canvas.drawArc(ringRect, -90, progress * 360f / MAX, false, finishedPaint);
    }
}
