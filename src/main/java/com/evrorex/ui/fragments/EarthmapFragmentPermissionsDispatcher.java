/*
 * Wraps findMe and enableLocation in runtime permission checks for fine and coarse location. Each
 * WithCheck method calls its target at once when both permissions are held, and otherwise requests
 * them under its own code, 0 or 1. onRequestPermissionsResult sends each code back to its method
 * only if every result is granted and ignores unknown codes.
 */
package com.evrorex.ui.fragments;

import android.Manifest;
import android.support.annotation.NonNull;

import permissions.dispatcher.PermissionUtils;

final class EarthmapFragmentPermissionsDispatcher {

    private static final int REQUEST_FINDME = 0;

    private static final String[] PERMISSION_FINDME = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};


    private EarthmapFragmentPermissionsDispatcher() {
    }

    static void findMeWithCheck(@NonNull EarthmapFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_FINDME)) {
            target.findMe();

        } else {
            target.requestPermissions(PERMISSION_FINDME, REQUEST_FINDME);

        }
    }

    private static final int REQUEST_ENABLELOCATION = 1;

    private static final String[] PERMISSION_ENABLELOCATION = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};


    static void enableLocationWithCheck(@NonNull EarthmapFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ENABLELOCATION)) {
            target.enableLocation();

        } else {
            target.requestPermissions(PERMISSION_ENABLELOCATION, REQUEST_ENABLELOCATION);

        }
    }

    static void onRequestPermissionsResult(@NonNull EarthmapFragment target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FINDME:
                // When the target SDK is below 23, the grant array is not enough on its own: the
                // handler returns unless hasSelfPermissions confirms both permissions.
                if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_FINDME)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.findMe();
                }
                break;
            case REQUEST_ENABLELOCATION:
                if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ENABLELOCATION)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.enableLocation();
                }
                break;
            default:
                break;
        }
    }
}
