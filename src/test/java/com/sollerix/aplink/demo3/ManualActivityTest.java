/*
 * Runs ManualActivity under Robolectric through the whole linking flow: the form, the permission
 * and location prompts, the configure round against a module listening on loopback, and the search
 * round after the router is rejoined. Wi-Fi changes are made by setting the shadow connection info
 * and active network and then broadcasting CONNECTIVITY_ACTION, which reaches the linker's
 * receiver. Rounds run on a worker thread over real UDP, so tests poll isSmartLinking while
 * draining the main looper. setUp resets the static step and the singleton. tearDown uses
 * controller, so each test must start an activity.
 */
package com.sollerix.aplink.demo3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sollerix.aplink.v1.ApManualLinker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.ModuleStandIn;

/**
 * Drives ManualActivity as a user would; the stand-in in stubs/ plays the module on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {
    /**
     * The MAC the module reports; the tests compare both the onLinked message and the device_id
     * result extra against it.
     */
    private static final String MAC = "AC:CF:23:01:02:03";

    private Application app;
    private SharedPreferences prefs;
    private WifiManager wifiManager;
    private ActivityController<ManualActivity> controller;
    private ManualActivity activity;
    private ModuleStandIn module;

    @Before
    public void setUp() throws Exception {
        // cur_step and the linker outlive an activity, as in one process; each test starts anew.
        ApManualLinker.cur_step = 1;
        // The field is private with no reset method, so reflection clears it and the next
        // getInstance builds a linker with no listener and a fresh receiver.
        Field instance = ApManualLinker.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("ApLinker", Context.MODE_PRIVATE);
        // Grants exactly the manifest's requested permissions, so no permission dialog appears
        // except in the test that denies them.
        shadowOf(app).grantPermissions(permissions());
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The module's AP gateway and the router network's broadcast address: 127.0.0.1.
        DhcpInfo dhcpInfo = new DhcpInfo();
        // DhcpInfo keeps addresses low byte first, so 0x0100007F holds the bytes 7F 00 00 01,
        // which exchange turns back into 127.0.0.1.
        dhcpInfo.gateway = 0x0100007F;
        dhcpInfo.ipAddress = 0x0100007F;
        // With an all-ones mask the search round's broadcast address (ip & mask) | ~mask is
        // (0x0100007F & 0xFFFFFFFF) | 0 = 0x0100007F, so the search also goes to loopback.
        dhcpInfo.netmask = 0xFFFFFFFF;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
    }

    @After
    public void tearDown() {
        // Only configureModule sets module; in the other tests it stays null.
        if (module != null) {
            module.close();
        }
        // Ends the last activity built; tests that start a second activity destroy the first
        // themselves.
        controller.pause().stop().destroy();
    }

    private String[] permissions() throws PackageManager.NameNotFoundException {
        return app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
    }

    private void start(Intent intent) {
        // setup() runs create, start and resume, so anything the activity does up to resume has
        // happened when this returns.
        controller = Robolectric.buildActivity(ManualActivity.class, intent).setup();
        activity = controller.get();
    }

    private void joinWifi(String ssid) {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        // Reporting Wi-Fi as the connected active network is what makes reportWifi compute
        // connected as true.
        setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void setActiveNetwork(NetworkInfo networkInfo) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(networkInfo);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivery of the broadcast is queued on the main looper; idle() runs it and anything it
        // posts, so the listener has seen the change before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user leaves for Wi-Fi settings, joins ssid there, and comes back.
     */
    private void joinWifiInSettings(String ssid) {
        // The change lands while the activity is stopped, as on a real trip to Settings; restart
        // and resume then run whatever the activity does on return.
        controller.pause().stop();
        joinWifi(ssid);
        controller.restart().resume();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void setText(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 40 seconds covers the longest round, the 30-second search, with room to spare.
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // The worker posts its callbacks to the main looper, which runs them only on idle();
            // without this, isSmartLinking would never turn false.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitForRoundEnd() throws InterruptedException {
        // mSmartLinking is cleared in finish's posted runnable, after the outcome callback and
        // just before onFinished, so by then the result is already on screen.
        waitFor(() -> !ApManualLinker.getInstance(app).isSmartLinking());
    }

    private static String alertMessage() {
        // Throws if no alert has been shown yet, since the latest dialog is then null.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void closeAlert() {
        // The idle() after the click runs whatever the click posted, such as finishing the
        // activity or starting another one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Step 1 on the router "Home": fills in the form and clicks Link.
     */
    private void fillFormAndLink(String apPassword) {
        // The server extra is what the module must receive as its server, as
        // joiningTheModuleApConfiguresIt checks.
        start(new Intent(Intent.ACTION_MAIN).putExtra("server", "cloud.example:9000"));
        joinWifi("Home");
        // A '=' and a space in the password check that the value reaches the module unchanged.
        setText(R.id.password, "pa=ss word");
        setText(R.id.ap_password, apPassword);
        activity.findViewById(R.id.link).performClick();
    }

    /**
     * Steps 2 and 3: the module SUNLINE_01 on, its AP joined, the configure round run to its end.
     */
    private void configureModule(String apPassword) throws Exception {
        // The module's AP is SUNLINE_01 with key 12345678; with "wrong key" the tests expect it to
        // refuse.
        module = new ModuleStandIn("SUNLINE_01", "12345678", MAC).start();
        fillFormAndLink(apPassword);
        // Returning from Settings on the module's AP is what starts the configure round here; the
        // caller then waits for it to end.
        joinWifiInSettings("SUNLINE_01");
        waitForRoundEnd();
    }

    @Test
    public void launcherOpensTheForm() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Not connected, no SSID saved: no router, no Link.
        assertEquals("", text(R.id.ssid));
        assertFalse(activity.findViewById(R.id.link).isEnabled());
        // With no ap_ssid saved, the field shows the default prefix.
        assertEquals("SUNLINE_", text(R.id.ap_ssid));
        assertEquals("version: 1.0", text(R.id.version));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_step_2).getVisibility());
        // Merely opening the form sets no failure result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        controller.pause().stop().destroy();

        // A saved ap_ssid replaces the default on the next start.
        prefs.edit().putString("ap_ssid", "SUNLINE_42").commit();
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals("SUNLINE_42", text(R.id.ap_ssid));
    }

    @Test
    public void locationOffAsksForTheLocationSettings() {
        start(new Intent(Intent.ACTION_MAIN));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().stop().destroy();

        // With GPS off, the activity is expected to show the location alert, whose OK button opens
        // the location settings.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(app.getString(R.string.aplink_location_prodiver_disabled), alertMessage());
        closeAlert();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionsAreRequestedAndEachAnswerRouted() throws Exception {
        String[] permissions = permissions();
        shadowOf(app).denyPermissions(permissions);
        start(new Intent(Intent.ACTION_MAIN));
        // The activity asks with request code 1, which the calls below pass back.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        int[] denied = new int[permissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);

        // An all-zero array means every permission is granted, since PERMISSION_GRANTED is 0, so
        // no dialog appears and only the requestPermissions log is written.
        activity.onRequestPermissionsResult(1, permissions, new int[permissions.length]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowLog.getLogsForTag("ApLinker:ManualActivity").stream().anyMatch(log -> log.msg.startsWith("requestPermissions")));

        // Refused for good: the system would show no rationale any more.
        activity.onRequestPermissionsResult(1, permissions, denied);
        assertEquals(app.getString(R.string.aplink_permission_denied), alertMessage());
        closeAlert();

        // Refused once: the system would show a rationale.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        activity.onRequestPermissionsResult(1, permissions, denied);
        // Checks that the dialog is actually showing, not only created.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(app.getString(R.string.aplink_permission_denied), alertMessage());
    }

    @Test
    public void wifiReportsFillTheFormAndGateLink() {
        // ssid_<name> holds each router's password, and ssid the last router used, as
        // linkSavesTheRouterAndAsksToJoinTheModule confirms.
        prefs.edit().putString("ssid_Home", "secret").putString("ssid", "Office").commit();
        joinWifi("Home");
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals("Home", text(R.id.ssid));
        assertEquals("secret", text(R.id.password));
        assertTrue(activity.findViewById(R.id.link).isEnabled());
        // A blank AP name disables Link even while Wi-Fi is connected.
        setText(R.id.ap_ssid, "  ");
        assertFalse(activity.findViewById(R.id.link).isEnabled());
        setText(R.id.ap_ssid, "SUNLINE_");
        assertTrue(activity.findViewById(R.id.link).isEnabled());

        // Disconnected: the SSID saved under KEY_SSID; the text watcher keeps Link off.
        setActiveNetwork(null);
        assertEquals("Office", text(R.id.ssid));
        // Editing fires the text watcher, which keeps Link disabled while Wi-Fi is off.
        setText(R.id.ap_ssid, "SUNLINE_1");
        assertFalse(activity.findViewById(R.id.link).isEnabled());
    }

    @Test
    public void linkSavesTheRouterAndAsksToJoinTheModule() {
        fillFormAndLink("12345678");
        // Link moves the shared step from 1 to 2.
        assertEquals(2, ApManualLinker.cur_step);
        assertEquals("pa=ss word", prefs.getString("ssid_Home", null));
        assertEquals("Home", prefs.getString("ssid", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_step_2).getVisibility());
        assertEquals(app.getString(R.string.aplink_connect_ap), text(R.id.hint1));
        // Next sends the user to the Wi-Fi settings to join the module's AP.
        activity.findViewById(R.id.next).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void joiningTheModuleApConfiguresIt() throws Exception {
        configureModule("12345678");
        assertEquals("Home", module.ssid);
        assertEquals("pa=ss word", module.password);
        assertEquals("cloud.example:9000", module.server);
        // The AP actually joined is saved as the new ap_ssid.
        assertEquals("SUNLINE_01", prefs.getString("ap_ssid", null));
        // A finished configure round leaves the step at 5.
        assertEquals(5, ApManualLinker.cur_step);
        assertEquals(app.getString(R.string.aplink_config_ap_success), alertMessage());
        assertTrue(activity.findViewById(R.id.link).isEnabled());
        assertTrue(text(R.id.message).endsWith("\nonProgress: CONFIGURING_MODULE\nonFinished"));
    }

    @Test
    public void rejoiningTheRouterFindsTheDevice() throws Exception {
        configureModule("12345678");
        closeAlert();
        // Rejoining the router runs the search round, which must find the module by its AP name.
        joinWifiInSettings("Home");
        waitForRoundEnd();
        assertTrue(text(R.id.message).contains("onLinked: " + MAC));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The MAC comes back to the caller as the device_id extra.
        assertEquals(MAC, shadowOf(activity).getResultIntent().getStringExtra("device_id"));
        closeAlert();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelStopsTheRound() throws Exception {
        // No module answers, so the configure round runs until Cancel.
        fillFormAndLink("12345678");
        joinWifiInSettings("SUNLINE_01");
        // Waits for the progress dialog, which shows once the round has started.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        ((AlertDialog) progress).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Dialog canceling = ShadowDialog.getLatestDialog();
        assertTrue(canceling.isShowing());
        waitForRoundEnd();
        // stop() closes the socket, so the round ends well before its 15-second timeout and both
        // dialogs close.
        assertFalse(canceling.isShowing() || progress.isShowing());
        // Because mStopped is set, finish skips onTimeOut and onError, so only onFinished follows
        // the progress line.
        assertTrue(text(R.id.message).endsWith("\nonProgress: CONFIGURING_MODULE\nonFinished"));
    }

    @Test
    public void aRefusalOrNoAddressEndsInTheFailDialog() throws Exception {
        configureModule("wrong key");
        assertEquals(app.getString(R.string.aplink_config_fail) + "MODULE_REFUSED", alertMessage());
        closeAlert();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // Step 3 again, with no DHCP info to reach the module from.
        shadowOf(wifiManager).setDhcpInfo(null);
        // The new activity is expected to run the configure round again without a click.
        start(new Intent(Intent.ACTION_MAIN));
        waitForRoundEnd();
        assertEquals(app.getString(R.string.aplink_config_fail) + "NO_WIFI_ADDRESS", alertMessage());
    }

    @Test
    public void noModuleTimesOut() throws Exception {
        fillFormAndLink("12345678");
        joinWifiInSettings("SUNLINE_01");
        waitForRoundEnd();
        // Nothing listens on loopback, so the configure round runs its full 15 seconds and reports
        // a time-out.
        assertEquals("TIME OUT", alertMessage());
        assertTrue(text(R.id.message).endsWith("\nonTimeOut\nonFinished"));
    }
}
