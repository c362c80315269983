package com.evrorex.ui.builders;

import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Module;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.ScannerFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FragmentHelper;
import com.evrorex.ui.helpers.WebIntentHelper;
import com.evrorex.ui.tasks.StoryLookupAsyncTask;

import me.dm7.barcodescanner.zbar.Result;

/**
 * Builder for ScannerFragment, opened by the launchbarcodescanner action with the route id of the
 * module the scanned codes belong to.
 */
public class ScannerBuilder {
    private static final String SCANNER_VIEW_TAG = "SCANNER_VIEW_TAG";

    private static ScannerBuilder instance = new ScannerBuilder();

    private ScannerBuilder() {
    }

    public static ScannerBuilder getInstance() {
        return instance;
    }

    public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) {
        baseActivity.getHandler().post(new Runnable() {
            public void run() {
                ScannerFragment scannerFragment = new ScannerFragment();
                scannerFragment.setRequestInfo(requestInfo);
                scannerFragment.setReferenceRouteId((String) requestInfo.getExtras().get("scannerRouteId"));
                // The camera view and help text are added to the empty layout in populate.
                scannerFragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.empty);

                FragmentHelper.addDetailFragment(baseActivity, scannerFragment);
            }
        });
    }

    /**
     * Puts the camera view with the help text along its bottom into the fragment's view. populate
     * runs again on an orientation change, so the previous frame is removed first.
     */
    public void populate(ScannerFragment scannerFragment) {
        ViewGroup parent = (ViewGroup) scannerFragment.getView();
        if (parent != null) {
            View previous = parent.findViewWithTag(SCANNER_VIEW_TAG);
            if (previous != null) {
                ((ViewGroup) previous).removeAllViews();
                parent.removeView(previous);
            }

            FrameLayout frame = new FrameLayout(parent.getContext());
            frame.setTag(SCANNER_VIEW_TAG);
            frame.addView(scannerFragment.getScannerView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView helpTextView = scannerFragment.getHelpTextView();
            int padding = ConvertHelper.pixelsFromDip(16, parent.getContext());
            helpTextView.setPadding(padding, padding, padding, padding);
            helpTextView.setGravity(Gravity.CENTER);
            helpTextView.setTextColor(Color.WHITE);
            helpTextView.setBackgroundColor(Color.argb(128, 0, 0, 0));
            helpTextView.setText(ConfigHelper.localize("barcode_scanner_help_text"));
            frame.addView(helpTextView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            parent.addView(frame, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        scannerFragment.endProgress();
    }

    /**
     * A scanned code closes the scanner, as its cancel button does. Once the scanner has left the
     * back stack (a narrow screen slides it out first), an app action (for example
     * evrorex://switchtomodule/news) is run; otherwise the code is routed like an incoming link,
     * where "<webId>" or "<webId>-<itemId>" opens that module or item. Any other code is looked up
     * as an item id in the module named by the scanner's route id. An empty code resumes scanning.
     */
    public void handleScannerResult(ScannerFragment scannerFragment, Result result) {
        final BaseActivity baseActivity = (BaseActivity) scannerFragment.getActivity();
        final String contents = result.getContents() == null ? "" : result.getContents().trim();
        if (contents.length() == 0) {
            scannerFragment.resumeCamera();
            return;
        }

        scannerFragment.playSound();
        final Module module = Session.getInstance().getModuleByRouteId(scannerFragment.getReferenceRouteId());
        final FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                fragmentManager.removeOnBackStackChangedListener(this);
                baseActivity.getHandler().post(new Runnable() {
                    public void run() {
                        actOn(baseActivity, module, contents);
                    }
                });
            }
        });
        baseActivity.onBackPressed();
    }

    private void actOn(BaseActivity baseActivity, Module module, String contents) {
        if (ActionHandler.getInstance().isSupported(contents)) {
            ActionHandler.getInstance().handleAction(baseActivity, null, contents);
        } else if (!WebIntentHelper.getInstance().routeWebIntent(baseActivity, Uri.parse(contents)) && module != null) {
            RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
            requestInfo.setKeyName(StoryLookupAsyncTask.KEY_UNIVERSE);
            requestInfo.setKeyValue(contents);
            RequestProcessor.request(baseActivity, requestInfo);
        }
    }
}
