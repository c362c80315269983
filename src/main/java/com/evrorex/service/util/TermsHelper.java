package com.evrorex.service.util;

import android.app.FragmentManager;

import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.TermsFragment;

/**
 * The terms gate shown before the first start: whether the user accepted the terms is kept in
 * the preferences, and the terms viewer is a TermsFragment dialog.
 */
public class TermsHelper {

    private static final String KEY_TERMS_ACCEPTED = "termsAccepted";

    /**
     * True while the viewer is up, so a resumed activity does not open a second one.
     */
    public static boolean isShowingTermsViewer = false;

    public static boolean hasAcceptedTerms() {
        return "true".equals(IOHelper.getSharedPreferences(KEY_TERMS_ACCEPTED, "false"));
    }

    /**
     * Shows the terms. On acceptance the choice is stored first and then the listener is told.
     */
    public static void buildTermsViewer(BaseActivity baseActivity, final TermsFragment.TermsListener listener) {
        FragmentManager fmgr = baseActivity.getFragmentManager();

        TermsFragment termsFragment = new TermsFragment();
        termsFragment.setTermsListener(new TermsFragment.TermsListener() {
            @Override
            public void acceptedTerms() {
                IOHelper.writeSharedPreferences(KEY_TERMS_ACCEPTED, "true");
                isShowingTermsViewer = false;
                if (listener != null) {
                    listener.acceptedTerms();
                }
            }
        });

        isShowingTermsViewer = true;
        termsFragment.show(fmgr, "terms");
    }
}
