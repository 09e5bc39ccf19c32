package com.valretro.common.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionUtil {

    private static final Map<Integer, PermissionListener> pending = new ConcurrentHashMap<>();
    private static int nextCode = 0x5000;

    /** Fine and coarse location. */
    public static void requestLocation(CommonBaseActivity activity, PermissionListener listener) {
        activity.needPermissions(listener, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** What a MediaStore Downloads insert needs: storage write below API 29, nothing from 29 on. */
    public static void requestMediaStoreInsert(CommonBaseActivity activity, PermissionListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            activity.needPermissions(listener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            activity.needPermissions(listener);
        }
    }

    /** Keeps the listener until the answer to the returned request code arrives. */
    static synchronized int register(PermissionListener listener) {
        int code = nextCode++;
        if (nextCode > 0xFFFF) nextCode = 0x5000;
        pending.put(code, listener);
        return code;
    }

    /** Answers the listener waiting on requestCode (CommonBaseActivity routes results here). */
    static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        PermissionListener listener = pending.remove(requestCode);
        if (listener == null) return;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onPermissionSuccess();
        } else {
            listener.onPermissionFail();
        }
    }
}
