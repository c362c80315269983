/*
 * A navigation fragment whose populate step passes the host BaseActivity and itself to
 * ConsentSettingsBuilder, which builds the screen.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ConsentSettingsBuilder;

public class ConsentSettingsDetailFragment extends GenericNavigationFragment {

    @Override
    public void populate(Bundle savedInstanceState) {
        ConsentSettingsBuilder.executeChatBuilder((BaseActivity) getActivity(), this);
    }

}
