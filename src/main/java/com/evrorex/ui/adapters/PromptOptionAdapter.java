package com.evrorex.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrorex.service.config.transfer.ActionItemInfo;
import com.evrorex.ui.activities.BaseActivity;

import java.util.List;

/**
 * Rows of an action prompt dialog, one per option, each showing the option's label. The row index
 * is the index into the same list, which the dialog's click handler relies on.
 */
public class PromptOptionAdapter extends ArrayAdapter<ActionItemInfo> {

    public PromptOptionAdapter(BaseActivity baseActivity, List<ActionItemInfo> items) {
        super(baseActivity, android.R.layout.select_dialog_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        textView.setText(getItem(position).getLabel());
        return textView;
    }
}
