/*
 * Drives a manual Wi-Fi provisioning flow through the static ApManualLinker.cur_step, which this
 * activity and the linker share. The user enters router credentials (step 1), joins the module's
 * own access point (2), the linker is started while on that AP (3), the user rejoins the router
 * (5), and the linker is started again to find the configured device (6). Step changes are
 * detected in two places: in onResume when the user returns from Wi-Fi settings, and in
 * onWifiConnectivityChangedBeforeLink while the screen is in front. The linker is started from
 * whichever of these runs. Credentials are kept in a private SharedPreferences file and pushed
 * into the linker before each start, and OnLinkListener callbacks drive a log text view, reused
 * progress and alert dialogs, and the activity result.
 */
package com.sollerix.aplink.demo3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sollerix.aplink.LinkedModule;
import com.sollerix.aplink.LinkingError;
import com.sollerix.aplink.LinkingProgress;
import com.sollerix.aplink.OnLinkListener;
import com.sollerix.aplink.v1.ApManualLinker;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ManualActivity extends Activity implements OnLinkListener {
    private final static String TAG = "ApLinker:ManualActivity";
    /**
     * Key of the saved router password for each SSID; for SSID "HomeNet" the key is
     * "ssid_HomeNet".
     */
    private final static String KEY_SSID_FORMAT = "ssid_%s";
    /**
     * Last router SSID saved by the Link button, read back at step 1 when no Wi-Fi is connected.
     */
    private final static String KEY_SSID = "ssid";
    /**
     * AP SSID and password, written by connectAp and read back into the fields on create.
     */
    private final static String KEY_AP_SSID = "ap_ssid";
    private final static String KEY_AP_PASSWORD = "ap_password";
    /**
     * True between onResume and onPause; decides whether a Wi-Fi callback starts the linker itself
     * or leaves that to onResume.
     */
    private boolean isFront = false;
    private Activity thisActivity;
    private SharedPreferences mSharedPreferences;
    private EditText mSsidEditText;
    private EditText mPasswordEditText;

    private EditText mApSsidEditText;
    private EditText mApPasswordEditText;
    private TextView mMessageTextView;
    private Button mLinkButton;
    private Button mNextButton;
    private TextView tvHint1, tv_Hint2;
    private LinearLayout ll_step1, ll_step2;
    /**
     * Last connectivity state reported by the linker; the Link button watcher keeps the button
     * disabled while it is false.
     */
    private boolean mWifiConnectedBeforeLink;

    private ProgressDialog mProgressDialog;
    /**
     * Shown after Cancel in the progress dialog and closed by onFinished.
     */
    private ProgressDialog mCancelingDialog;
    /**
     * Single alert dialog reused for every message; see showAlertDialog.
     */
    private AlertDialog mAlertDialog;

    private ApManualLinker mApLinker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSharedPreferences = getSharedPreferences("ApLinker", MODE_PRIVATE);

        setContentView(R.layout.activity_manual_config);

        setupViews();
        thisActivity = this;
        // Default result if the activity closes before a device is linked; onLinked at step 6
        // replaces it.
        thisActivity.setResult(RESULT_OK);
        // Null when the caller passed no "server" extra; it is handed to init as is.
        String server_address = getIntent().getStringExtra("server");
        Log.d(TAG, "[onCreate]server address:" + server_address);
        //第三方开发者使用自己自己的smartlink address，aplink通过如下方法，可以改变连接的服务器地址。
        mApLinker = ApManualLinker.getInstance(this);
        mApLinker.init(server_address);
        // From here on, all linker callbacks arrive at the OnLinkListener methods below.
        mApLinker.setOnLinkListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isFront = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isFront = true;
        Log.e(TAG, "cur step:" + ApManualLinker.cur_step);

        // step 2: waiting for the phone to join the module's AP
        if (ApManualLinker.cur_step == 2) {
            // Back from Wi-Fi settings: if the current SSID has one of the module AP prefixes, the
            // AP is stored and the step becomes 3. The block below then starts the linker in this
            // same call.
            String ssid = ApManualLinker.getCurrentWifiSSID(getApplicationContext());
            if (ssid.startsWith("SUNLINE_") || ssid.startsWith("SUNLINE-A_")) {
                connectAp(ssid);
                gotoStepConfigAp();
            }
        }
        // step 3: configuring the module through its AP
        if (ApManualLinker.cur_step == 3) {
            // An exception from start is only printed and the step stays at 3, so the next
            // onResume tries again.
            try {
                mApLinker.start();
                // Kept disabled while linking; onFinished re-enables it.
                mLinkButton.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // step 5: waiting for the phone to rejoin the original router
        if (ApManualLinker.cur_step == 5) {
            // The router SSID typed at step 1 must equal the current SSID exactly. A match moves
            // the flow to step 6, and the block below starts the search in this same call.
            String orgWifi = mSsidEditText.getText().toString();
            String curSsid = ApManualLinker.getCurrentWifiSSID(this);
            if (orgWifi.equals(curSsid)) {
                gotoStepFindDevice();
            }
        }
        // step 6: searching for the configured device
        if (ApManualLinker.cur_step == 6) {
            // As at step 3: a failed start is only printed, and the step stays at 6 for the next
            // resume.
            try {
                mApLinker.start();
                mLinkButton.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the screen, so the location check and the permission
        // request repeat after each visit to settings.
        checkLocationProvider();
        ManualActivityPermissionsDispatcher.requestPermissionsWithPermissionCheck(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the linker after the framework's own teardown.
        mApLinker.destroy();
    }

    private void connectAp(String ssid) {

        // The joined SSID overwrites the AP field, and the trimmed value is what gets saved and
        // passed to the linker.
        mApSsidEditText.setText(ssid);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_AP_SSID, mApSsidEditText.getText().toString().trim());
        editor.putString(KEY_AP_PASSWORD, mApPasswordEditText.getText().toString());
        // commit writes synchronously, so the AP values are stored before the caller goes on to
        // start the linker.
        editor.commit();
        mApLinker.setApSsid(mApSsidEditText.getText().toString().trim());
        mApLinker.setApPassword(mApPasswordEditText.getText().toString());
    }

    private void gotoStepConfigAp() {
        Log.e(TAG, "gotoStepConfigAp");
        // Only advances the step; the caller starts the linker.
        ApManualLinker.cur_step = 3;
    }

    private void gotoStepFindDevice() {
        Log.e(TAG, "gotoStepFindDevice");
        ApManualLinker.cur_step = 6;
        // Pushes all four credentials from the fields again, so the step-6 search runs with the
        // values shown on screen.
        mApLinker.setSsid(mSsidEditText.getText().toString());
        mApLinker.setPassword(mPasswordEditText.getText().toString());
        mApLinker.setApSsid(mApSsidEditText.getText().toString().trim());
        mApLinker.setApPassword(mApPasswordEditText.getText().toString());
    }

    private void gotoStepConnectOrgAp() {
        Log.e(TAG, "gotoStepConnectOrgAp");
        ApManualLinker.cur_step = 5;
        //Connect your own router
        ll_step1.setVisibility(View.GONE);
        ll_step2.setVisibility(View.VISIBLE);
        tvHint1.setText(R.string.aplink_config_ap_success);
        tv_Hint2.setText(R.string.aplink_null);
        mNextButton.setText(R.string.aplink_goto_setting);
        // Next now only opens Wi-Fi settings. Rejoining the router is detected by onResume or by
        // the Wi-Fi callback, not by this button.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    private void gotoStepConnectAp() {
        Log.e(TAG, "gotoStepConnectAp");
        // Entered from the Link button; the phone must now be moved to the module's AP by hand in
        // Wi-Fi settings.
        ApManualLinker.cur_step = 2;
        ll_step1.setVisibility(View.GONE);
        ll_step2.setVisibility(View.VISIBLE);
        tvHint1.setText(R.string.aplink_connect_ap);
        tv_Hint2.setText(R.string.aplink_ap_mode_hint);
        mNextButton.setText(R.string.aplink_goto_setting);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    private void setupViews() {
        mSsidEditText = findViewById(R.id.ssid);
        mPasswordEditText = findViewById(R.id.password);
        mApSsidEditText = findViewById(R.id.ap_ssid);
        mApPasswordEditText = findViewById(R.id.ap_password);
        mMessageTextView = findViewById(R.id.message);
        mLinkButton = findViewById(R.id.link);
        mNextButton = findViewById(R.id.next);
        tvHint1 = findViewById(R.id.hint1);
        tv_Hint2 = findViewById(R.id.hint2);
        ll_step1 = findViewById(R.id.ll_step_1);
        ll_step2 = findViewById(R.id.ll_step_2);

        // INVISIBLE keeps the step-2 panel's space in the layout until a step method swaps it in
        // and hides step 1.
        ll_step2.setVisibility(View.INVISIBLE);

        // Runs before any SSID is filled in, so the password lookup uses the field's initial text;
        // at step 1 the Wi-Fi callback reloads it for the real SSID.
        setEditTexWithSharedPreferences();

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only when no link is running, Wi-Fi was connected, the
                // SSID field is non-empty and the AP SSID is non-empty after trimming; every other
                // case disables it.
                if (!mApLinker.isSmartLinking() && mWifiConnectedBeforeLink) {
                    if (!mSsidEditText.getText().toString().isEmpty() && !mApSsidEditText.getText().toString().trim().isEmpty()) {
                        mLinkButton.setEnabled(true);
                    } else {
                        mLinkButton.setEnabled(false);
                    }
                } else {
                    mLinkButton.setEnabled(false);
                }
            }
        };
        // One watcher serves all four fields, so editing either password re-runs the same check.
        mSsidEditText.addTextChangedListener(textWatcher);
        mPasswordEditText.addTextChangedListener(textWatcher);
        mApSsidEditText.addTextChangedListener(textWatcher);
        mApPasswordEditText.addTextChangedListener(textWatcher);

        mLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                // Saves the password under the current SSID's key, and the SSID under KEY_SSID,
                // before the flow leaves step 1.
                editor.putString(String.format(KEY_SSID_FORMAT, mSsidEditText.getText().toString()), mPasswordEditText.getText().toString());
                // Reloaded by the Wi-Fi callback when step 1 starts without a connection.
                editor.putString(KEY_SSID, mSsidEditText.getText().toString());
                editor.commit();
                // Clears the log view before the new run.
                mMessageTextView.setText(null);
                mApLinker.setSsid(mSsidEditText.getText().toString());
                mApLinker.setPassword(mPasswordEditText.getText().toString());
                // Leaves step 1; the linker is not started until the phone is on the module's AP.
                gotoStepConnectAp();
            }
        });

        // Built up front because both the progress dialog's Cancel handler and onFinished use it.
        mCancelingDialog = new ProgressDialog(this);
        mCancelingDialog.setMessage(getString(R.string.aplink_canceling));
        mCancelingDialog.setCanceledOnTouchOutside(false);
        mCancelingDialog.setCancelable(false);

        try {
            // Shows this app's versionName; a failed lookup is only printed.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                ((TextView) findViewById(R.id.version)).setText("version: " + packageInfo.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 此处的权限具体根据app自身的需求选择。
     */
    @NeedsPermission({Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK})
    public void requestPermissions() {
        // Runs once all eight permissions are held. It only logs, and the linking flow does not
        // wait on it.
        Log.d(TAG, "requestPermissions: ");
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK})
    public void showPermissionDenied() {
        // Denial and never-ask-again both end in the same alert, and the flow is not blocked by
        // either.
        showAlertDialog(getString(R.string.aplink_permission_denied));
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK})
    public void onPermissionNeverAskAgain() {
        showAlertDialog(getString(R.string.aplink_permission_denied));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the dispatcher, which calls one of the three annotated methods
        // above.
        ManualActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void setEditTexWithSharedPreferences() {
        // Password saved under the key for the field's SSID, for example "ssid_HomeNet"; null when
        // none is saved.
        mPasswordEditText.setText(mSharedPreferences.getString(String.format(KEY_SSID_FORMAT, mSsidEditText.getText().toString()), null));
        // When nothing is saved, the AP SSID defaults to the first module prefix checked in
        // onResume.
        mApSsidEditText.setText(mSharedPreferences.getString(KEY_AP_SSID, "SUNLINE_"));
        mApPasswordEditText.setText(mSharedPreferences.getString(KEY_AP_PASSWORD, null));
    }

    @Override
    public void onWifiConnectivityChangedBeforeLink(boolean connected, String ssid, WifiInfo wifiInfo) {
        Log.i(TAG, "onWifiConnectivityChangedBeforeLink ssid:" + ssid);
        // Stored before the step checks, so the field updates below, which fire the watcher, see
        // the new state.
        this.mWifiConnectedBeforeLink = connected;

        if (ApManualLinker.cur_step == 1) {
            if (!connected) {
                // Without Wi-Fi, the last SSID saved by the Link button is shown instead, or an
                // empty SSID if none was saved.
                ssid = mSharedPreferences.getString(KEY_SSID, "");
            }
            mSsidEditText.setText(ssid);
            mPasswordEditText.setText(mSharedPreferences.getString(String.format(KEY_SSID_FORMAT, ssid), null));
            mPasswordEditText.setEnabled(true);
            mApSsidEditText.setEnabled(true);
            mApPasswordEditText.setEnabled(true);
            // setText above already ran the watcher; this test sets the final button state from
            // the two fields.
            if (mSsidEditText.getText().toString().trim().isEmpty() || mApSsidEditText.getText().toString().trim().isEmpty()) {
                mLinkButton.setEnabled(false);
            } else {
                mLinkButton.setEnabled(true);
            }
            // Clears the message only when it is exactly the no-valid-Wi-Fi text, leaving other
            // log text in place.
            if (mMessageTextView.getText().toString().equals(getString(R.string.aplink_no_valid_wifi_connection))) {
                mMessageTextView.setText(null);
            }
        } else if (ApManualLinker.cur_step == 2) {
            // Same prefix rule as onResume, and the callback must also report a connection.
            if (connected && (ssid.startsWith("SUNLINE_") || ssid.startsWith("SUNLINE-A_"))) {
                connectAp(ssid);
                gotoStepConfigAp();
                // onResume starts the linker only when the screen comes back; in front, it starts here.
                if (isFront) {
                    mApLinker.start();
                    mLinkButton.setEnabled(false);
                }
            }
        } else if (ApManualLinker.cur_step == 5) {
            String orgWifi = mSsidEditText.getText().toString();
            // Exact match against the router SSID typed at step 1.
            if (connected && orgWifi.equals(ssid)) {
                Log.d(TAG, "ssid:" + ssid);
                gotoStepFindDevice();
                // As in step 2.
                if (isFront) {
                    mApLinker.start();
                    mLinkButton.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onLinked(LinkedModule module) {
        Log.e(TAG, "onLinked: " + module + ".ApManualLinker.cur_step:" + ApManualLinker.cur_step);
        // At step 6 the link is the device found through the router. Its MAC is returned in the
        // "device_id" extra, and dismissing the alert closes the activity.
        if (ApManualLinker.cur_step == 6) {
            updateMessage("onLinked: " + module.getMac());
            Intent intent = getIntent().putExtra("device_id", module.getMac());
            thisActivity.setResult(RESULT_CANCELED, intent);
            showAlertDialog("Solar Inverter Connect WiFi Success! ").setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    thisActivity.finish();
                }
            });
        } else if (ApManualLinker.cur_step == 3) {
            // At step 3 the link ends the AP stage, and dismissing the alert opens Wi-Fi settings
            // so the user can rejoin the router.
            showAlertDialog(getString(R.string.aplink_config_ap_success)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });
            // Runs right after the alert is shown, so step 5 is already set when the user reaches
            // settings.
            gotoStepConnectOrgAp();
        }
    }

    @Override
    public void onFinished() {
        Log.e(TAG, "onFinished");
        updateMessage("onFinished");
        dismissProgressDialog();
        // Ends a user cancel by closing the dialog that the progress dialog's Cancel button
        // opened.
        if (mCancelingDialog.isShowing()) {
            mCancelingDialog.dismiss();
        }
        // Re-enabled whatever the text fields hold.
        mLinkButton.setEnabled(true);
    }

    @Override
    public void onTimeOut() {
        Log.e(TAG, "onTimeOut");
        updateMessage("onTimeOut");
        // Only alerts; the step is left as it is.
        showAlertDialog("TIME OUT");
    }

    @Override
    public void onError(LinkingError error) {
        Log.e(TAG, "onError: " + error);
        updateMessage("onError: " + error);
        dismissProgressDialog();
        // Any error ends the flow, because dismissing the failure alert finishes the activity.
        showAlertDialog(getString(R.string.aplink_config_fail) + error.name()).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                thisActivity.finish();
            }
        });
    }

    @Override
    public void onProgress(LinkingProgress progress) {
        Log.e(TAG, "onProgress: " + progress);
        updateMessage("onProgress: " + progress);
        // The progress name becomes the dialog message, so repeated calls update the same dialog.
        showProgressDialog(progress.name());
    }

    private void showProgressDialog(String message) {
        // Built once, on the first progress. Cancel asks the linker to stop and shows the
        // canceling dialog until onFinished.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(R.string.aplink_add_device);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mApLinker.stop();
                    mCancelingDialog.show();
                }
            });
        }
        mProgressDialog.setMessage(message);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private AlertDialog showAlertDialog(String message) {
        if (mAlertDialog == null) {
            // One dialog is built and reused. Each call replaces the message and returns the
            // dialog so callers can attach a dismiss listener, and that listener stays on the
            // shared dialog until another caller replaces it.
            mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.aplink_add_device).setPositiveButton(android.R.string.ok, null).create();
        }
        mAlertDialog.setMessage(message);
        if (!mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }
        return mAlertDialog;
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void updateMessage(String message) {
        // Appends a newline and then the message, so the first entry starts on a new line: empty
        // text plus "onFinished" gives "\nonFinished".
        mMessageTextView.setText(mMessageTextView.getText().toString().concat("\n").concat(message));
    }


    private void checkLocationProvider() {
        // Only on API 23 and later: if the GPS provider is off, a dialog is shown whose OK button
        // opens location settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.e(TAG, String.format("The android version sdk is %s and its location provider is disabled!", Build.VERSION.SDK_INT));
                new AlertDialog.Builder(this).setTitle(R.string.aplink_app_name).setMessage(R.string.aplink_location_prodiver_disabled).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }).create().show();
            }
        }
    }
}
