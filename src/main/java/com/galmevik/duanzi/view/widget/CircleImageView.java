/*
 * Draws the image as a circle inscribed in the padded content area, scaled to cover it as
 * centerCrop does. onDraw gets a bitmap from the drawable, using a BitmapDrawable's own bitmap or
 * drawing any other drawable into a new one. It then places that bitmap with a scale-and-translate
 * matrix on a BitmapShader and paints a circle with it. ImageView's own onDraw is not called, so
 * nothing else is drawn.
 */
package com.galmevik.duanzi.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片：图片按 centerCrop 缩放后裁成内容区内切的圆
 */
public class CircleImageView extends ImageView {
    /**
     * Anti-aliasing smooths the edge of the circle.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        Bitmap bitmap = getBitmap(getDrawable(), width, height);
        // No drawable, or a content area with zero or negative size, draws nothing.
        if (bitmap == null || width <= 0 || height <= 0) {
            return;
        }
        float size = Math.min(width, height);
        // Example: a 100x60 content area gives size 60; for a 200x100 bitmap the scale is max(0.3,
        // 0.6) = 0.6, giving 120x60, which covers the whole circle.
        float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        matrix.setScale(scale, scale);
        // Centers the scaled bitmap on the circle; in the example above its left edge is at cx -
        // 60.
        matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        // CLAMP repeats the edge pixels for any part of the circle outside the bitmap; a new
        // shader is built on each draw.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(cx, cy, size / 2f, paint);
    }

    private static Bitmap getBitmap(Drawable drawable, int width, int height) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size (reported as -1, for example color drawables) are
        // drawn at the content size.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        if (w <= 0 || h <= 0) {
            return null;
        }
        // For drawables that are not bitmaps, a new bitmap is allocated on every draw.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
