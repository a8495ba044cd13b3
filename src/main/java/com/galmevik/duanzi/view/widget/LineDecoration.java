/*
 * A divider that skips the first headerCount adapter positions and views with no adapter position.
 * It does this by overriding hasDivider, which the base class uses for both offsets and drawing.
 */
package com.galmevik.duanzi.view.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

/**
 * 同 DividerItemDecoration，但前 headerCount 项（列表头）不画线
 */
public class LineDecoration extends DividerItemDecoration {
    private int headerCount = 0;

    public LineDecoration(Context context, int orientation, int height, int color) {
        super(context, orientation, height, color);
    }

    public void setHeaderCount(int headerCount) {
        // Nothing here asks the list to redraw; the new count applies on the list's next layout
        // and draw.
        this.headerCount = headerCount;
    }

    @Override
    protected boolean hasDivider(int position) {
        // Example: with headerCount 2, positions 0 and 1 get no line and 2 onward do; NO_POSITION
        // is excluded explicitly.
        return position != RecyclerView.NO_POSITION && position >= headerCount;
    }
}
