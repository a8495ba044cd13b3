/*
 * Shows every view of a ListAdapter side by side in one horizontally scrolling row. A single
 * LinearLayout child holds the views. fill() empties it and asks the adapter for a new view at
 * each position. setAdapter calls fill() directly, and the registered observer calls it again on
 * each change or invalidation.
 */
package com.galmevik.duanzi.view.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 横向滚动的一行，内容为 adapter 的各项视图，adapter 数据变化时重新填充
 */
public class HorizontalListView extends HorizontalScrollView {
    /**
     * The scroll view's only child; the item views are added to it and never directly to the
     * scroll view.
     */
    private final LinearLayout container;
    private ListAdapter adapter;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // WRAP_CONTENT width lets the row grow wider than the screen, which is what makes it
        // scroll.
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Unregistering the old adapter stops its later changes from refilling this row.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fill();
    }

    private void fill() {
        // Clearing comes before the null check, so removing the adapter leaves an empty row.
        container.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView means each refill builds fresh views; none are reused.
            container.addView(adapter.getView(i, null, container));
        }
    }
}
