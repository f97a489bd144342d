/*
 * Checks the Bluetooth runtime permissions for the running Android version. When all are granted,
 * the listener hears back at once. Otherwise it starts a system request under its own request code
 * and holds the listener until the host forwards onRequestPermissionsResult. The singleton holds
 * at most one pending listener.
 */
package cn.alralio.bluetooth.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙运行时权限。Android 12 起需要扫描与连接权限，更早的版本扫描需要定位权限。
 */
public class PermissionUtil {

    /**
     * Tags this class's own request; results carrying any other code are ignored.
     */
    private static final int REQUEST_CODE = 1024;

    private static PermissionUtil instance = null;

    private OnPermissionListener mListener = null;

    /**
     * Created on first use and shared, so a result forwarded by the host reaches the listener that
     * requestPermissions stored.
     */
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

    private static String[] getPermissions() {
        // S is API 31; older versions need location for scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /**
     * Completes at once when everything is granted; otherwise asks the user, and the answer arrives
     * through onRequestPermissionsResult. A newer request replaces a pending one.
     */
    public void requestPermissions(Activity activity, OnPermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : getPermissions()) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onCompleted(true, "已授权");
            }
            return;
        }
        mListener = listener;
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || mListener == null) {
            return;
        }
        // Cleared before the callback, so a repeated result is ignored and the listener may start
        // a new request from inside onCompleted.
        OnPermissionListener listener = mListener;
        mListener = null;
        // A null or empty result array counts as denied; otherwise one denial makes the whole
        // request denied.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
        }
        listener.onCompleted(granted, granted ? "已授权" : "蓝牙权限被拒绝");
    }

    public interface OnPermissionListener {
        void onCompleted(boolean result, String msg);
    }
}
