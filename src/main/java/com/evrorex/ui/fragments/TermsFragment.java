package com.evrorex.ui.fragments;

import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.TermsHelper;
import com.evrorex.ui.helpers.ConfigHelper;

/**
 * Full-screen terms gate shown before the app starts. The terms text is the localized
 * "terms_gate_text" (HTML). Accepting tells the listener and closes the dialog; declining closes
 * the activity, since the app cannot be used without the terms.
 */
public class TermsFragment extends DialogFragment {

    public interface TermsListener {
        void acceptedTerms();
    }

    private TermsListener termsListener;

    public void setTermsListener(TermsListener termsListener) {
        this.termsListener = termsListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
        // Back and outside taps cannot close the gate; only the two buttons do.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View termsViewer = inflater.inflate(R.layout.consentviewer_dialog, container, false);

        TextView termsNameTextView = (TextView) termsViewer.findViewById(R.id.terms_app_name_text);
        termsNameTextView.setText(getString(R.string.app_name));
        TextView termsTextView = (TextView) termsViewer.findViewById(R.id.terms_text);
        termsTextView.setText(Html.fromHtml(ConfigHelper.localize("terms_gate_text")));
        // Links in the terms open in the browser.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        int accentColor = ConvertHelper.hexToDecimal("1976d2");
        Button acceptButton = (Button) termsViewer.findViewById(R.id.acceptButton);
        acceptButton.setText(ConfigHelper.localize("terms_gate_accept_button_text"));
        acceptButton.setBackgroundColor(accentColor);
        acceptButton.setTextColor(ConvertHelper.isBrightColor(accentColor) ? Color.BLACK : Color.WHITE);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (termsListener != null) {
                    termsListener.acceptedTerms();
                }
                dismiss();
            }
        });

        Button declineButton = (Button) termsViewer.findViewById(R.id.declineButton);
        declineButton.setText(ConfigHelper.localize("terms_gate_decline_button_text"));
        declineButton.setTextColor(accentColor);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gate is shown again the next time the app starts.
                TermsHelper.isShowingTermsViewer = false;
                dismiss();
                getActivity().finish();
            }
        });

        return termsViewer;
    }
}
