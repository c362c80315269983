package com.evrorex.custommap.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the map's exhibitor popover, one per action button, each showing the button's label.
 * The row index is the index into the same list, which the dialog's click handler relies on.
 */
public class ActionButtonAdapter extends ArrayAdapter<ActionButtonInfo> {

    public ActionButtonAdapter(Context context, int layoutRes, List<ActionButtonInfo> items) {
        super(context, layoutRes, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        textView.setText(getItem(position).getLabel());
        return textView;
    }
}
