/*
 * Collects an email and password in a dialog-styled fragment and hands them to a login callback
 * when the login button is pressed. The form comes from AuthLoginViewBuilder and is added to the
 * fragment's root view, after which the text fields and the button are found by id. When the
 * fragment is detached while the user is still not signed in and the host is the splash screen,
 * the host activity is finished.
 */
package com.evrorex.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.evrorex.R;
import com.evrorex.auth.AuthHelper;
import com.evrorex.auth.callbacks.OnLoginStartCallback;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.SplashActivity;
import com.evrorex.ui.builders.AuthLoginViewBuilder;

/**
 * Fragment to get user input credentials
 */
public class AffinityAuthFragment extends GenericDetailFragment {
    private EditText userEmailEditText;
    private EditText userPasswordEditText;

    private OnLoginStartCallback onLoginStartCallback;

    public void init(){
        // An empty layout is inflated, because populate adds the login form at run time.
        super.init(null, SLNavigationLocation.unknown, R.layout.empty);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AnimatedDialog);
    }

    @Override
    public void populate(Bundle savedInstanceState) {
        // The root view is cast to ViewGroup so the built login view can be appended to it;
        // nothing is built while there is no view.
        final ViewGroup parent = (ViewGroup) getView();
        if(parent != null) {
            parent.addView(AuthLoginViewBuilder.getView(getContext(), this));

            userEmailEditText = (EditText) parent.findViewById(R.id.auth_login_view_builder_user_email);
            userPasswordEditText = (EditText) parent.findViewById(R.id.auth_login_view_builder_user_password);

            Button loginButton = (Button) parent.findViewById(R.id.auth_login_view_builder_login_button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String userEmail = userEmailEditText.getText().toString();
                    String userPassword = userPasswordEditText.getText().toString();
                    // The raw field text is passed on unchecked, and setOnLoginStartCallback must
                    // have been called before the button is pressed.
                    onLoginStartCallback.callback(userEmail, userPassword);
                }
            });
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Leaving the login screen without signing in, while it sits on the splash screen, closes
        // that activity instead of letting the app carry on.
        if(!AuthHelper.SharedInstance().isAuthed() && getActivity() instanceof SplashActivity){
            getActivity().finish();
        }
    }

    public void setOnLoginStartCallback(OnLoginStartCallback callback){
        onLoginStartCallback = callback;
    }
}
