/*
 * Shows a full-screen dialog that the user can't cancel, asking them to accept or decline one
 * consent scope, and reports the choice through ConsentCallback. newInstance puts the scope into
 * the arguments, and onCreate needs both that scope and its ConsentHelper details before any view
 * is built. Accepting stores the consent locally, posts an "accepted" action to the API and then
 * notifies the callback. A failed post, or one that gets a status other than 200/201, is retried
 * by an AlarmManager broadcast 30 minutes later, and AcceptConsentReciever turns that broadcast
 * into another post with the same timestamp. On screens that aren't wide, the activity is locked
 * to portrait while the dialog is up, and the orientation it had before is restored on dismiss.
 */
package com.evrorex.ui.fragments;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.consent.ConsentHelper;
import com.evrorex.consent.ConsentModel;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.UUIDGenerator;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.DialogAnimationHelper;
import com.evrorex.ui.helpers.FragmentHelper;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ConsentFragment extends DialogFragment {

    /**
     * Each button handler calls one of these just before dismiss. hasConsent runs only after the
     * consent is stored and the post is enqueued.
     */
    public interface ConsentCallback {
        void hasConsent();
        void deniedConsent();
    }

    /**
     * Holds the activity's orientation from before the first portrait lock. onDismiss hands it
     * back to the activity.
     */
    private int lastRequestedOrientation = 0;
    /**
     * Once this is true, later generateView calls from configuration changes keep the saved
     * orientation instead of overwriting it with the forced portrait value.
     */
    private boolean orientationForced = false;
    private ConsentCallback consentCallback;
    private String scope = null;
    private ConsentModel consentDetails = null;
    /**
     * Extra keys for the retry alarm intent. They carry the scope and the original timestamp to
     * AcceptConsentReciever.
     */
    private final static String EXTRA_CONSENT_SCOPE = "evrorex.consent.scope";
    private final static String EXTRA_CONSENT_CREATED_ON = "evrorex.consent.createdOn";
    private final static String EXTRA_CONSENT_BUNDLE_SCOPE = "evrorex.consent.bundle.scope";
    /**
     * Every retry uses the same request code and the same receiver class, so with
     * FLAG_UPDATE_CURRENT only one retry alarm is pending at a time, carrying the newest extras.
     */
    private final static int ACCEPT_TERMS_REQUEST_CODE = 100002;

    public static ConsentFragment newInstance(String scope) {
        ConsentFragment fragment = new ConsentFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_CONSENT_BUNDLE_SCOPE, scope);
        fragment.setArguments(args);
        return fragment;
    }

    public ConsentFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);

        scope = getArguments().getString(EXTRA_CONSENT_BUNDLE_SCOPE);
        if(scope == null) {
            throw new IllegalStateException("Scope argument is required.");
        }

        // The details are read once here, and each view rebuild reuses them.
        consentDetails = ConsentHelper.getConsentDetails(scope);
        if(consentDetails == null) {
            throw new IllegalStateException("Consent details is required.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        DialogAnimationHelper.setdialogWindow(getDialog().getWindow());
        DialogAnimationHelper.enableDialogAnimation();
        return generateView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Restores the orientation generateView recorded before any portrait lock.
        getActivity().setRequestedOrientation(lastRequestedOrientation);

    }

    /**
     * Each configuration change replaces the whole content view. generateView sets the texts and
     * listeners again and runs the orientation logic again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDialog().setContentView(generateView());

    }

    public void setConsentCallback(ConsentCallback consentCallback) {
        this.consentCallback = consentCallback;
    }

    private View generateView() {
        View consentViewer = LayoutInflater.from(getActivity()).inflate(R.layout.consentviewer_dialog, null, false);

        // The hex string becomes an int colour. It fills the accept button, and the same value,
        // darkened when bright, colours the decline text.
        int accentColor = ConvertHelper.hexToDecimal("1976d2");
        TextView termsNameTextView = (TextView)consentViewer.findViewById(R.id.terms_app_name_text);
        termsNameTextView.setText(consentDetails.getName());
        TextView termsTextView = (TextView)consentViewer.findViewById(R.id.terms_text);
        termsTextView.setText(Html.fromHtml(consentDetails.getDescription()));

        termsNameTextView.setMovementMethod(LinkMovementMethod.getInstance());

        Button acceptButton = (Button ) consentViewer.findViewById(R.id.acceptButton);
        acceptButton.setText(ConfigHelper.localize("terms_gate_accept_button_text"));
        Button declineButton = (Button) consentViewer.findViewById(R.id.declineButton);
        declineButton.setText(ConfigHelper.localize("terms_gate_decline_button_text"));

        // With cancelling turned off, back presses and outside touches leave the dialog open, so
        // only the two buttons close it.
        setCancelable(false);
        acceptButton.setBackgroundColor(accentColor);
        // The text is black on a bright accent and white otherwise, so it contrasts with the
        // button fill.
        acceptButton.setTextColor(ConvertHelper.isBrightColor(accentColor) ? Color.BLACK : Color.WHITE);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is stored before the network call, so local state doesn't depend on the
                // post succeeding. Passing a null timestamp makes sendAcceptPost stamp the current
                // time.
                ConsentHelper.addConsent(scope);
                sendAcceptPost(getActivity(), scope, null);

                if (consentCallback != null) {
                    consentCallback.hasConsent();
                }
                dismiss();
            }
        });
        // Only a colour that isBrightColor reports as bright is darkened, by a factor of 0.5,
        // before it is used for the decline text.
        if (ConvertHelper.isBrightColor(accentColor)) {
            accentColor = ConvertHelper.darkerColor(accentColor, 0.5f);
        }
        declineButton.setTextColor(accentColor);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (consentCallback != null) {
                    consentCallback.deniedConsent();
                }
                dismiss();
            }
        });

        // Save last orientation to restore it
        if (!orientationForced) {
            lastRequestedOrientation = getActivity().getRequestedOrientation();
        }
        // If the screen isn't wide, the activity is locked to portrait. The flag stops a later
        // rebuild from saving the forced value as the one to restore.
        if (!FragmentHelper.isWideScreen()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            orientationForced = true;
        }

        return consentViewer;
    }

    /**
     * Static, so that the broadcast receiver can call it without a fragment instance. It builds
     * form parameters, posts them asynchronously through the shared OkHttp client, and schedules a
     * retry when the post fails.
     */
    private static void sendAcceptPost(final Context baseActivity, final String scope, @Nullable String createdOnUtc) {
        if (createdOnUtc == null) {
            // Seconds since the epoch, with six decimals, formatted with Locale.US so the decimal
            // separator is a dot. For example, 2500 ms becomes "2.500000".
            createdOnUtc = String.format(Locale.US, "%f", (double)new Date().getTime() / 1000.0);
        }

        CompactMap<String, String> params = new CompactMap<>();
        params.put("installationId", UUIDGenerator.getInstallationId());
        // The purpose id is looked up by scope again because this static path keeps no fragment
        // state.
        params.put("consentPurposeId", ConsentHelper.getConsentDetails(scope).getConsentPurposeId());
        params.put("action", "accepted");
        params.put("appId", ConfigService.getPackageAppId());
        params.put("createdOnUtc", createdOnUtc);

        Request request = new Request.Builder()
                .url(ConfigHelper.getApiUrl(baseActivity) + "/consent/action")
                .post(HttpClientHelper.buildRequestBody(params))
                .build();

        // The anonymous Callback can only capture an effectively final variable, and createdOnUtc
        // may have been reassigned above.
        final String createdOnUtcFinal = createdOnUtc;
        HttpClientHelper.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure schedules a retry that carries the same timestamp, so a later
                // post still reports the original acceptance time.
                scheduleAcceptPost(baseActivity, scope, createdOnUtcFinal);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Only 200 and 201 count as success, so any other status, including other 2xx
                    // codes, schedules a retry. The finally block closes the response on both
                    // paths.
                    if (response.code() != 200 && response.code() != 201) {
                        scheduleAcceptPost(baseActivity, scope, createdOnUtcFinal);
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void scheduleAcceptPost(Context baseActivity, String scope, String createdOnUtc) {
        // 60 * 1000 * 30 = 1,800,000 ms, which is 30 minutes after the current wall-clock time.
        Long alarmTime = new Date().getTime() + 60 * 1000 * 30;
        Intent intentAlarm = new Intent(baseActivity, AcceptConsentReciever.class);
        intentAlarm.putExtra(EXTRA_CONSENT_SCOPE, scope);
        intentAlarm.putExtra(EXTRA_CONSENT_CREATED_ON, createdOnUtc);

        AlarmManager alarmManager = (AlarmManager) baseActivity.getSystemService(Context.ALARM_SERVICE);
        // If there is no alarm service, no retry is scheduled.
        if (alarmManager != null) {
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            // RTC_WAKEUP fires at the wall-clock time even if the device is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, PendingIntent.getBroadcast(baseActivity, ACCEPT_TERMS_REQUEST_CODE, intentAlarm, flag));
        }
    }

    /**
     * Each broadcast sends the post again with the stored scope and timestamp. Because a failed
     * send schedules another alarm, the retries repeat every 30 minutes until a post succeeds.
     */
    public static class AcceptConsentReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String scope = intent.getStringExtra(EXTRA_CONSENT_SCOPE);
            String createdOnUtc = intent.getStringExtra(EXTRA_CONSENT_CREATED_ON);
            sendAcceptPost(context, scope, createdOnUtc);
        }
    }
}
