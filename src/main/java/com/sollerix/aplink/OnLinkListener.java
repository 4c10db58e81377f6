package com.sollerix.aplink;

import android.net.wifi.WifiInfo;

/**
 * Receives a linker's reports. Every callback arrives on the main thread.
 */
public interface OnLinkListener {

    /**
     * The Wi-Fi state when the listener is set, and at every change after that.
     *
     * @param connected true when the active network is Wi-Fi and connected
     * @param ssid      the current Wi-Fi's SSID without quotes, "" when there is none
     */
    void onWifiConnectivityChangedBeforeLink(boolean connected, String ssid, WifiInfo wifiInfo);

    /**
     * A module answered the round.
     */
    void onLinked(LinkedModule module);

    /**
     * The round ended, whatever its outcome. Always the last callback of a round.
     */
    void onFinished();

    /**
     * No module answered in time.
     */
    void onTimeOut();

    void onError(LinkingError error);

    /**
     * The round that has started. Always the first callback of a round.
     */
    void onProgress(LinkingProgress progress);
}
