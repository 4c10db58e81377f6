/*
 * Checks and requests the same eight permissions for WebViewActivity and routes the outcome to its
 * annotated methods. requestPermissionsWithPermissionCheck calls requestPermissions directly when
 * all are held, and otherwise asks the system with request code 2. onRequestPermissionsResult
 * takes that code and picks granted, never-ask-again or denied.
 */
package com.sollerix.aplink.demo3;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class WebViewActivityPermissionsDispatcher {
    /**
     * Code 2 keeps these results apart from ManualActivity's dispatcher, which uses 1.
     */
    private static final int REQUEST_REQUESTPERMISSIONS = 2;

    private static final String[] PERMISSION_REQUESTPERMISSIONS = new String[] {"android.permission.ACCESS_WIFI_STATE", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.CHANGE_WIFI_STATE", "android.permission.CHANGE_NETWORK_STATE", "android.permission.INTERNET", "android.permission.WAKE_LOCK"};

    private WebViewActivityPermissionsDispatcher() {
    }

    static void requestPermissionsWithPermissionCheck(@NonNull WebViewActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTPERMISSIONS)) {
            target.requestPermissions();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTPERMISSIONS, REQUEST_REQUESTPERMISSIONS);
        }
    }

    static void onRequestPermissionsResult(@NonNull WebViewActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_REQUESTPERMISSIONS:
                // When the system shows no rationale after a denial, the denial counts as
                // never-ask-again.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestPermissions();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTPERMISSIONS)) {
                    target.onPermissionNeverAskAgain();
                } else {
                    target.showPermissionDenied();
                }
                break;
            default:
                // Other request codes are ignored.
                break;
        }
    }
}
