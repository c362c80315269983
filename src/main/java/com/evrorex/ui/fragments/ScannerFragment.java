/*
 * Full-screen barcode scanner built on ZBarScannerView. While it is shown, it hides the host
 * activity's bottom navigation, ad container, toolbar and logo wrapper and adds a "scanner" title
 * beside the logo wrapper; it puts them back when its view is destroyed. onCreateView records the
 * earlier visibilities and restores flash, autofocus and camera id from saved state. onStart hides
 * the bars and starts the camera through ScannerFragmentPermissionsDispatcher, and onStop stops
 * it. Content population and decoded results are both handed to ScannerBuilder.
 */
package com.evrorex.ui.fragments;

import android.Manifest;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.builders.ScannerBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ScannerFragment extends GenericDetailFragment implements ZBarScannerView.ResultHandler{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView, so flash,
     * autofocus and camera choice survive recreation.
     */
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String CAMERA_ID = "CAMERA_ID";

    private ZBarScannerView mScannerView;
    private boolean mFlash;
    private boolean mAutoFocus;
    /**
     * -1 when there is no saved state; passed unchanged to ZBarScannerView.startCamera.
     */
    private int mCameraId;
    private String mReferenceRouteId;
    private AHBottomNavigation navBar;
    private View adBar;
    private LinearLayout toolBar;
    private FrameLayout logoContainer;
    /**
     * Guards startCamera against opening the camera twice; cleared by stopCamera so the next
     * onStart opens it again.
     */
    private boolean mCameraStarted;

    // need to put these back after consuming the scanner
    int navBarVisibility = View.GONE;
    /**
     * GONE is kept as the value to restore for any bar the activity layout does not contain;
     * restorePreviousVisibility skips null views anyway.
     */
    int adBarVisibility = View.GONE;
    int toolBarVisibility = View.GONE;
    int logoContainerVisibility = View.GONE;

    private TextView helpTextView;
    private ImageView cancelImage;

    private TextView title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mScannerView = new ZBarScannerView(this.getContext());

        if (savedInstanceState != null) {
            mFlash = savedInstanceState.getBoolean(FLASH_STATE, false);
            mAutoFocus = savedInstanceState.getBoolean(AUTO_FOCUS_STATE, true);
            mCameraId = savedInstanceState.getInt(CAMERA_ID, -1);
        } else {
            mFlash = false;
            mAutoFocus = true;
            mCameraId = -1;
        }
        // Applied again in startCamera once the camera is opened.
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);

        helpTextView = new TextView(getContext());

        // Any lookup may return null and the visibility helpers allow for that, but cancelImage
        // and logoContainer are used without null checks later, so the host layout must contain
        // cancelButton and company_logo_wrapper.
        navBar = getActivity().findViewById(R.id.bottom_navigation);
        adBar = getActivity().findViewById(R.id.ad_container);
        toolBar = getActivity().findViewById(R.id.toolbar);
        logoContainer = getActivity().findViewById(R.id.company_logo_wrapper);
        cancelImage = getActivity().findViewById(R.id.cancelButton);

        // Must run before onStart hides the bars; recording afterwards would save GONE and leave
        // them hidden after the scanner closes.
        savePreviousVisibility();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        setVisibilityOfViewsTo(View.GONE);
        createTitle();
        mScannerView.setResultHandler(this);
        // Starts at once when CAMERA is already granted; otherwise a permission request is made
        // and the dispatcher's onRequestPermissionsResult starts the camera once it is granted.
        ScannerFragmentPermissionsDispatcher.startCameraWithCheck(this);
        cancelImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        // Called directly, not through the dispatcher, and it resets mCameraStarted so the camera
        // restarts on the next onStart.
        stopCamera();
        super.onStop();
    }

    @Override
    public void onDestroyView(){
        cancelImage.setVisibility(View.GONE);
        logoContainer.setVisibility(View.VISIBLE);
        killTitle();
        // Runs after logoContainer is forced VISIBLE, so the recorded visibility is the one that
        // sticks.
        restorePreviousVisibility();
        super.onDestroyView();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FLASH_STATE, mFlash);
        outState.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
        outState.putInt(CAMERA_ID, mCameraId);
    }

    @Override
    public void populate(Bundle savedInstanceState) {
        ScannerBuilder.getInstance().populate(this);

    }

    @Override
    public void handleResult(Result result) {
        ScannerBuilder.getInstance().handleScannerResult(this, result);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    public void startCamera() {
        if(!mCameraStarted) {
            mCameraStarted = true;
            mScannerView.setResultHandler(this);
            mScannerView.startCamera(mCameraId);
            mScannerView.setFlash(mFlash);
            mScannerView.setAutoFocus(mAutoFocus);
        }

        // Runs even when the camera was already started, replacing any permission-denied message
        // with the normal help text.
        this.removePermissionDeniedText();
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    public void stopCamera() {
        mCameraStarted = false;
        mScannerView.stopCamera();
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    void setFlash(boolean toggle) {
        mFlash = toggle;
        mScannerView.setFlash(mFlash);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    public void toggleFlash() {
        mScannerView.toggleFlash();
        // Read back from the view so mFlash matches the actual torch state that
        // onSaveInstanceState stores.
        mFlash = mScannerView.getFlash();
    }

    public void playSound() {
        // Gives feedback by vibrating for 100 ms, and does nothing when no vibrator service is
        // returned.
        Vibrator v = (Vibrator) Session.getInstance().getABApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(100);
        }
    }

    public void setReferenceRouteId(String routeId) {
        this.mReferenceRouteId = routeId;
    }

    public String getReferenceRouteId() {
        return this.mReferenceRouteId;
    }

    public ZBarScannerView getScannerView() {
        return mScannerView;
    }

    public TextView getHelpTextView() {
        return helpTextView;
    }

    private void savePreviousVisibility(){
        if(navBar != null){
            navBarVisibility = navBar.getVisibility();
        }

        if(adBar != null){
            adBarVisibility = adBar.getVisibility();
        }

        if(toolBar != null){
            toolBarVisibility = toolBar.getVisibility();
        }

        if(logoContainer != null){
            logoContainerVisibility = logoContainer.getVisibility();
        }
    }

    private void restorePreviousVisibility(){
        if(navBar != null){
            navBar.setVisibility(navBarVisibility);
        }

        if(adBar != null){
            adBar.setVisibility(adBarVisibility);
        }

        if(toolBar != null){
            toolBar.setVisibility(toolBarVisibility);
        }

        if(logoContainer != null){
            logoContainer.setVisibility(logoContainerVisibility);
        }
    }

    private void setVisibilityOfViewsTo(int visibility){
        // Each view is changed only when its visibility differs from the target value.
        if(navBar != null && navBar.getVisibility() != visibility){
            navBar.setVisibility(visibility);
        }

        if(adBar != null && adBar.getVisibility() != visibility){
            adBar.setVisibility(visibility);
        }

        if(toolBar != null && toolBar.getVisibility() != visibility){
            toolBar.setVisibility(visibility);
        }

        if(logoContainer != null && logoContainer.getVisibility() != visibility){
            logoContainer.setVisibility(visibility);
        }

    }

    public void resumeCamera() {
        // Passes this fragment again as the handler, so later scans keep arriving at handleResult.
        mScannerView.resumeCameraPreview(this);
    }

    private void killTitle() {
        if (title != null) {
            // The title was added to the logo wrapper's parent in createTitle, so it is removed
            // from there.
            ViewGroup wrapper = (ViewGroup)logoContainer.getParent();
            wrapper.removeView(title);
        }
        logoContainer.setVisibility(View.VISIBLE);
    }

    private void createTitle() {
        // Built at most once per instance; later onStart calls find title non-null and add
        // nothing.
        if (title == null) {
            title = new TextView(getActivity());
            Settings settings = Session.getInstance().getConfig().getSettings();
            // The color comes from the config's logo-bar hex string, converted with hexToDecimal.
            int textColor = ConvertHelper.hexToDecimal(settings.getLogoBarTextColor());
            title.setText(R.string.scanner);
            title.setTypeface(ABActivity.getTypeFace(), Typeface.BOLD);
            title.setTag("fragmentTitle");
            title.setTextSize(20);
            title.setTextColor(textColor);
            title.setGravity(Gravity.CENTER);
            ViewGroup wrapper = (ViewGroup) logoContainer.getParent();
            // Added as a sibling of the logo wrapper, which onStart hides, so the title appears in
            // its place.
            wrapper.addView(title, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void removePermissionDeniedText(){
        TextView helpText = this.getHelpTextView();

        if(helpText != null) {
            helpText.setText(ConfigHelper.localize("barcode_scanner_help_text"));
        }
    }

    public void presentPermissionDeniedText(){
        TextView helpText = this.getHelpTextView();

        if (helpText != null) {
            helpText.setText(ConfigHelper.localize("ANDROID_alert_permission_require_camera_message"));
        }
    }
}
