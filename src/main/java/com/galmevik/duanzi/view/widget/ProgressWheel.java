/*
 * Draws a circular progress indicator with a light grey rim, a red arc of progress degrees, and
 * one centred line of text. The setters store their value and call invalidate. onDraw works out a
 * centred square from the current size and padding on every pass. The constructor makes the view
 * clickable.
 */
package com.galmevik.duanzi.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 圆形进度：灰色圆环上从顶部顺时针画 progress 度（0-360）的弧，中间画文字，可点击
 */
public class ProgressWheel extends View {
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;
    private String text = "";

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Three dp is converted to pixels, so both strokes keep the same physical width at any
        // screen density.
        float barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(barWidth);
        rimPaint.setColor(0xFFE0E0E0);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setColor(0xFFE53935);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text size is in sp, so it follows the user's font scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        setClickable(true);
    }

    /** 进度角度，0-360 */
    public void setProgress(int angle) {
        // The value is not clamped; Canvas.drawArc draws the whole circle for a sweep of 360 or
        // more.
        progress = angle;
        invalidate();
    }

    public void setText(String text) {
        // Null is stored as "", so onDraw always has a string to draw.
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its path, so insetting by half its width keeps the ring inside
        // the square.
        float half = rimPaint.getStrokeWidth() / 2;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: 100×60 of content gives size 60 and a left offset of 20, which centres the
        // circle horizontally.
        float size = Math.min(width, height);
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        bounds.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // In drawArc, 0° is at three o'clock and angles grow clockwise, so starting at -90° begins
        // the arc at the top.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
        // Ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs vertically. Example: ascent -11 and descent 3 put the baseline at centreY + 4.
        float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.centerX(), y, textPaint);
    }
}
