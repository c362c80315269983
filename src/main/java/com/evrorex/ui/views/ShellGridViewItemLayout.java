package com.evrorex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.widget.LinearLayout;

/**
 * Root of a shell grid item (layout shell_grid_item). GridView sizes each row by one of its items,
 * so items of uneven height would clip or overlap. An item given its grid position measures to the
 * tallest height seen so far in its row, which makes every item of a row equally tall.
 */
public class ShellGridViewItemLayout extends LinearLayout {

    /**
     * Shared by the items of the grid being shown: the tallest measured height per row, and the
     * grid's column count.
     */
    private static SparseIntArray rowHeights = new SparseIntArray();
    private static int numColumns = 1;

    /**
     * The item's index in the grid; -1 (not set) measures the item on its own.
     */
    private int position = -1;

    public ShellGridViewItemLayout(Context context) {
        super(context);
    }

    public ShellGridViewItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called by ShellGridView when its column count is set; forgets the row heights of the previous
     * grid.
     */
    static void setNumColumns(int columns) {
        numColumns = columns > 0 ? columns : 1;
        rowHeights.clear();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (position < 0) {
            return;
        }
        int row = position / numColumns;
        int rowHeight = Math.max(rowHeights.get(row), getMeasuredHeight());
        rowHeights.put(row, rowHeight);
        setMeasuredDimension(getMeasuredWidth(), rowHeight);
    }
}
