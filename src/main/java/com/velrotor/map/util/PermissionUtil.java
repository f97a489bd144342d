/*
 * Requests location permission from an Activity and reports the outcome to a listener through a
 * lazily created singleton. requestPermissions answers at once when fine location is already held.
 * Otherwise it stores the listener and asks for both fine and coarse location. The host must
 * forward its onRequestPermissionsResult call here for the stored listener to hear back. Only one
 * pending listener is kept, so a second request made before the answer replaces the first
 * listener.
 */
package com.velrotor.map.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * 定位权限
 */
public class PermissionUtil {

    /**
     * Results carrying any other request code are ignored, so the host's other permission requests
     * cannot consume the stored listener.
     */
    private static final int REQUEST_CODE = 2048;

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static PermissionUtil instance = null;

    private OnPermissionListener mListener = null;

    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Completes at once when location is granted; otherwise asks the user, and the answer arrives
     * through onRequestPermissionsResult.
     */
    public void requestPermissions(Activity activity, OnPermissionListener listener) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (listener != null) {
                listener.onCompleted(true, "已授权");
            }
            return;
        }
        mListener = listener;
        activity.requestPermissions(PERMISSIONS, REQUEST_CODE);
    }

    /**
     * Fine location alone is enough; a coarse-only answer counts as denied.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || mListener == null) {
            return;
        }
        OnPermissionListener listener = mListener;
        // The listener is cleared before the callback, so a repeated result delivery finds no
        // listener and returns early.
        mListener = null;
        boolean granted = false;
        // The loop is bounded by the shorter array and tolerates null arrays, in which case
        // granted stays false. For example, [fine, coarse] with [denied, granted] gives false.
        for (int i = 0; permissions != null && grantResults != null && i < Math.min(permissions.length, grantResults.length); i++) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        listener.onCompleted(granted, granted ? "已授权" : "定位权限被拒绝");
    }

    public interface OnPermissionListener {
        void onCompleted(boolean hasPermission, String message);
    }
}
