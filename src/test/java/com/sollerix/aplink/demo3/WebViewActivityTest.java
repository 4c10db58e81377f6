/*
 * Launches WebViewActivity under Robolectric with a URL as its intent data, checks that its
 * WebView loaded that URL, then denies every permission the activity asked for and checks that an
 * alert shows the denial text.
 */
package com.sollerix.aplink.demo3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void showsThePageAndAsksForPermissions() {
        Intent intent = new Intent().setComponent(new ComponentName("com.sollerix.aplink.demo3", WebViewActivity.class.getName()))
                .setData(Uri.parse("https://help.example/pairing"));
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView is read as the first child of the content frame, so the activity must set it
        // as its content view directly.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://help.example/pairing", shadowOf(webView).getLastLoadedUrl());

        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.INTERNET, true);
        // The grant array matches the requested permissions in length, so two requested
        // permissions give two DENIED entries.
        int[] denied = new int[permissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The result is sent back with the same request code, 2, that the activity used when it
        // asked.
        activity.onRequestPermissionsResult(2, permissions, denied);
        // Only the most recently shown alert dialog is checked.
        assertEquals(activity.getString(R.string.aplink_permission_denied), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
