package com.evrorex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of a shell module's sub-modules (R.id.shell_GridView), filled by ShellAdapter. Its column
 * count is shared with the ShellGridViewItemLayout items so they can tell which row they are in.
 */
public class ShellGridView extends GridView {

    public ShellGridView(Context context) {
        super(context);
    }

    public ShellGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A new column count starts a new grid, so the item rows are measured afresh.
     */
    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        ShellGridViewItemLayout.setNumColumns(numColumns);
    }
}
