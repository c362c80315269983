/*
 * Gates four ScannerFragment methods behind the runtime CAMERA permission, following
 * PermissionsDispatcher conventions. Each WithCheck method runs its target method immediately when
 * the permission is held; otherwise it requests the permission under its own request code.
 * onRequestPermissionsResult maps that code back and runs the method when the grant results
 * verify. The boolean for setFlash cannot travel with the request, so it is parked in
 * PENDING_SETFLASH until the result arrives.
 */
package com.evrorex.ui.fragments;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

@SuppressWarnings({"unused", "deprecation"})
final class ScannerFragmentPermissionsDispatcher {
  // Codes 2 to 5 identify which method to resume in onRequestPermissionsResult.
  private static final int REQUEST_STARTCAMERA = 2;

  private static final String[] PERMISSION_STARTCAMERA = new String[] {"android.permission.CAMERA"};

  private static final int REQUEST_STOPCAMERA = 3;

  private static final String[] PERMISSION_STOPCAMERA = new String[] {"android.permission.CAMERA"};

  private static final int REQUEST_SETFLASH = 4;

  private static final String[] PERMISSION_SETFLASH = new String[] {"android.permission.CAMERA"};

  private static final int REQUEST_TOGGLEFLASH = 5;

  private static final String[] PERMISSION_TOGGLEFLASH = new String[] {"android.permission.CAMERA"};

  // Static and single-slot: a second setFlashWithCheck before the first result arrives replaces
  // the earlier pending request.
  private static GrantableRequest PENDING_SETFLASH;

  private ScannerFragmentPermissionsDispatcher() {
  }

  static void startCameraWithCheck(ScannerFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_STARTCAMERA)) {
      target.startCamera();
    } else {
      target.requestPermissions(PERMISSION_STARTCAMERA, REQUEST_STARTCAMERA);
    }
  }

  static void stopCameraWithCheck(ScannerFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_STOPCAMERA)) {
      target.stopCamera();
    } else {
      target.requestPermissions(PERMISSION_STOPCAMERA, REQUEST_STOPCAMERA);
    }
  }

  static void setFlashWithCheck(ScannerFragment target, boolean toggle) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SETFLASH)) {
      target.setFlash(toggle);
    } else {
      PENDING_SETFLASH = new SetFlashPermissionRequest(target, toggle);
      target.requestPermissions(PERMISSION_SETFLASH, REQUEST_SETFLASH);
    }
  }

  static void toggleFlashWithCheck(ScannerFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_TOGGLEFLASH)) {
      target.toggleFlash();
    } else {
      target.requestPermissions(PERMISSION_TOGGLEFLASH, REQUEST_TOGGLEFLASH);
    }
  }

  static void onRequestPermissionsResult(ScannerFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_STARTCAMERA:
        // Runs startCamera only when every grant result verifies and it is not the case that the
        // target SDK is below 23 with the permission still missing; for example, target SDK 22
        // without CAMERA does nothing, whatever grantResults holds.
        if (!(PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_STARTCAMERA)) && PermissionUtils.verifyPermissions(grantResults)) {
          target.startCamera();
        } 
        break;
      case REQUEST_STOPCAMERA:
        if (!(PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_STOPCAMERA)) && PermissionUtils.verifyPermissions(grantResults)) {
          target.stopCamera();
        } 
        break;
      case REQUEST_SETFLASH:
        if (!(PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SETFLASH))) {
          // The pending request is cleared whether or not permission was granted, but only when
          // the SDK check passes; otherwise it stays in place.
          if (PermissionUtils.verifyPermissions(grantResults) && PENDING_SETFLASH != null) {
            PENDING_SETFLASH.grant();
          }
          PENDING_SETFLASH = null;
        } 
        break;
      case REQUEST_TOGGLEFLASH:
        if (!(PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_TOGGLEFLASH)) && PermissionUtils.verifyPermissions(grantResults)) {
          target.toggleFlash();
        } 
        break;
      default:
        break;
    }
  }

  private static final class SetFlashPermissionRequest implements GrantableRequest {
    /**
     * A weak reference keeps the pending request from holding the fragment alive; once it is
     * collected, proceed and grant do nothing.
     */
    private final WeakReference<ScannerFragment> weakTarget;

    private final boolean toggle;

    private SetFlashPermissionRequest(ScannerFragment target, boolean toggle) {
      this.weakTarget = new WeakReference<>(target);
      this.toggle = toggle;
    }

    @Override
    public void proceed() {
      ScannerFragment target = weakTarget.get();
      if (target == null) return;
      // proceed issues the same CAMERA request again under REQUEST_SETFLASH.
      target.requestPermissions(PERMISSION_SETFLASH, REQUEST_SETFLASH);
    }

    /**
     * Cancelling does nothing here, so setFlash is simply never called.
     */
    @Override
    public void cancel() {
    }

    @Override
    public void grant() {
      ScannerFragment target = weakTarget.get();
      if (target == null) return;
      // Applies the flash value saved when the request was made.
      target.setFlash(toggle);
    }
  }
}
