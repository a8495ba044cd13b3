/*
 * Draws a solid divider after items of a RecyclerView. getItemOffsets reserves a gap of height
 * pixels after each item, and onDraw paints a rectangle of the same size into that gap. Both
 * methods ask hasDivider with the item's adapter position, so a subclass that overrides it
 * controls spacing and drawing together and keeps them in step. With orientation HORIZONTAL the
 * line goes under each item; with any other value it goes on the item's right.
 */
package com.galmevik.duanzi.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表分割线：orientation 为 LinearLayoutManager.HORIZONTAL 时在每项下方画一条横线（竖直列表），
 * 为 VERTICAL 时在每项右侧画一条竖线（水平列表）。线宽 height 像素，颜色 color。
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Only compared with LinearLayoutManager.HORIZONTAL; every other value takes the vertical-line
     * branch in both overrides.
     */
    protected final int orientation;
    protected final int height;
    /**
     * One fill paint shared by every line drawn; its colour is set once in the constructor.
     */
    protected final Paint paint = new Paint();

    public DividerItemDecoration(Context context, int orientation, int height, int color) {
        this.orientation = orientation;
        this.height = height;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /** 该位置的项后面是否画线 */
    protected boolean hasDivider(int position) {
        // The base class answers true for every position, including NO_POSITION.
        return true;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Zero offsets for a skipped item keep it flush with its neighbour, matching onDraw's skip
        // of the same position.
        if (!hasDivider(parent.getChildAdapterPosition(view))) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.HORIZONTAL) {
            // The bottom inset is the strip onDraw fills; for example, height 2 pushes the next
            // item 2 px down.
            outRect.set(0, 0, 0, height);
        } else {
            outRect.set(0, 0, height, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(parent.getChildAdapterPosition(child))) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                // The line follows the item's bottom edge, its margin and its animated
                // translationY. Example: bottom 100, bottomMargin 4 and translation 0 give a
                // rectangle from y 104 to 104 + height.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                // The horizontal line spans the list's width inside its left and right padding.
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + height, paint);
            } else {
                // This is the same calculation on the x axis, starting at the item's right edge.
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                c.drawRect(left, parent.getPaddingTop(), left + height, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
