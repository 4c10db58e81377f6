/*
 * Displays, in a full-screen WebView, the URL carried as the starting intent's data, and on every
 * start checks the Wi-Fi, network, location, internet and wake-lock permissions through
 * PermissionsDispatcher. onStart hands the check to the dispatcher. The dispatcher calls
 * requestPermissions when all are held and otherwise asks the user. The user's answer comes back
 * through onRequestPermissionsResult, and a refusal, whether once or for good, ends in the same
 * dialog.
 */
package com.sollerix.aplink.demo3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * Shows the web page whose address the starting intent carries as its data. Another app starts it,
 * so it asks for the same permissions as ManualActivity.
 */
@RuntimePermissions
public class WebViewActivity extends Activity {
    private final static String TAG = "ApLinker:WebViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Logs the raw data string before loading, so a bad or missing URL can be spotted in the
        // log.
        Log.d(TAG, "[onCreate]url:" + getIntent().getDataString());
        webView.loadUrl(getIntent().getDataString());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each onStart, not only in onCreate, so permissions revoked while the activity
        // was in the background are asked for again on return.
        WebViewActivityPermissionsDispatcher.requestPermissionsWithPermissionCheck(this);
    }

    @NeedsPermission({Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK})
    public void requestPermissions() {
        // Only logs: nothing here waits for the grant, so the page loads whether or not
        // permissions are held.
        Log.d(TAG, "requestPermissions: ");
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK})
    public void showPermissionDenied() {
        showPermissionDeniedDialog();
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK})
    public void onPermissionNeverAskAgain() {
        showPermissionDeniedDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding the dispatcher never learns the answer, and neither the granted
        // nor the denied method would run.
        WebViewActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void showPermissionDeniedDialog() {
        // The OK button has a null listener, so it only dismisses the dialog and the activity
        // stays open.
        new AlertDialog.Builder(this).setTitle(R.string.aplink_app_name).setMessage(R.string.aplink_permission_denied).setPositiveButton(android.R.string.ok, null).create().show();
    }
}
