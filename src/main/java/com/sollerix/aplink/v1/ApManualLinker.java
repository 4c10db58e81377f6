package com.sollerix.aplink.v1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sollerix.aplink.LinkedModule;
import com.sollerix.aplink.LinkingError;
import com.sollerix.aplink.LinkingProgress;
import com.sollerix.aplink.OnLinkListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Objects;

/**
 * Hands a router's SSID and password to a Wi-Fi module through the module's own AP (step 3), then
 * finds the configured module again on the router's network (step 6). Each round sends an
 * ApLinkPayload over UDP to PORT once a second; every address comes from the Wi-Fi's DHCP info.
 */
public class ApManualLinker {
    private final static String TAG = "ApLinker:ApManualLinker";
    /**
     * The UDP port the module listens on.
     */
    public final static int PORT = 48901;
    private final static long CONFIGURE_TIMEOUT_MS = 15000;
    private final static long SEARCH_TIMEOUT_MS = 30000;
    private final static long RESEND_INTERVAL_MS = 1000;

    /**
     * The caller's step. start() runs the search round in step 6 and the configure round otherwise.
     */
    public static int cur_step = 1;

    private static ApManualLinker sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnLinkListener mOnLinkListener;
    private BroadcastReceiver mWifiReceiver;
    private String mServer;
    private String mSsid;
    private String mPassword;
    private String mApSsid;
    private String mApPassword;
    private boolean mSmartLinking;
    private volatile boolean mStopped;
    private volatile DatagramSocket mSocket;

    private ApManualLinker(Context context) {
        mContext = context;
    }

    /**
     * One linker per process, on the application context.
     */
    public static synchronized ApManualLinker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ApManualLinker(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @param server the server address the module is to use; null leaves the module's own
     */
    public void init(String server) {
        mServer = server;
        if (mWifiReceiver == null) {
            mWifiReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    reportWifi();
                }
            };
            mContext.registerReceiver(mWifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Reports the current Wi-Fi state to the listener at once, and every change after that.
     */
    public void setOnLinkListener(OnLinkListener listener) {
        mOnLinkListener = listener;
        reportWifi();
    }

    public void setSsid(String ssid) {
        mSsid = ssid;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setApSsid(String apSsid) {
        mApSsid = apSsid;
    }

    public void setApPassword(String apPassword) {
        mApPassword = apPassword;
    }

    /**
     * True from start() until onFinished.
     */
    public boolean isSmartLinking() {
        return mSmartLinking;
    }

    /**
     * Starts the round for cur_step on a worker thread, unless one runs already.
     */
    public void start() {
        if (mSmartLinking) {
            return;
        }
        mSmartLinking = true;
        mStopped = false;
        final boolean search = cur_step == 6;
        new Thread(new Runnable() {
            @Override
            public void run() {
                link(search);
            }
        }, TAG).start();
    }

    /**
     * Ends a running round at once; onFinished follows.
     */
    public void stop() {
        mStopped = true;
        DatagramSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Stops, stops reporting Wi-Fi changes and drops the listener. init() registers again.
     */
    public void destroy() {
        stop();
        if (mWifiReceiver != null) {
            mContext.unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
        mOnLinkListener = null;
    }

    /**
     * @return the current Wi-Fi's SSID without its quotes, "" when there is none or it is unknown
     */
    public static String getCurrentWifiSSID(Context context) {
        WifiInfo wifiInfo = getWifiManager(context).getConnectionInfo();
        String ssid = wifiInfo == null ? null : wifiInfo.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private void reportWifi() {
        OnLinkListener listener = mOnLinkListener;
        if (listener != null) {
            NetworkInfo networkInfo = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean connected = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected();
            listener.onWifiConnectivityChangedBeforeLink(connected, getCurrentWifiSSID(mContext), getWifiManager(mContext).getConnectionInfo());
        }
    }

    /**
     * One round, on the worker thread. Configure: the module is its AP's gateway and answers with
     * its MAC, or refuses a wrong AP name or key. Search: each configured module on the router's
     * network answers the broadcast with its AP name and MAC; the one named apSsid is the device.
     */
    private void link(boolean search) {
        final LinkingProgress progress = search ? LinkingProgress.SEARCHING_DEVICE : LinkingProgress.CONFIGURING_MODULE;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnLinkListener != null) {
                    mOnLinkListener.onProgress(progress);
                }
            }
        });
        LinkedModule module = null;
        LinkingError error = null;
        try {
            DhcpInfo dhcpInfo = getWifiManager(mContext).getDhcpInfo();
            if (dhcpInfo == null || dhcpInfo.ipAddress == 0 || (!search && dhcpInfo.gateway == 0)) {
                error = LinkingError.NO_WIFI_ADDRESS;
            } else {
                ApLinkPayload reply = search
                        ? exchange((dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask, new ApLinkPayload(ApLinkPayload.SEARCH), SEARCH_TIMEOUT_MS)
                        : exchange(dhcpInfo.gateway, new ApLinkPayload(ApLinkPayload.CONFIG).put("ssid", mSsid).put("password", mPassword)
                        .put("ap_ssid", mApSsid).put("ap_password", mApPassword).put("server", mServer), CONFIGURE_TIMEOUT_MS);
                if (reply != null && ApLinkPayload.REFUSED.equals(reply.command)) {
                    error = LinkingError.MODULE_REFUSED;
                } else if (reply != null) {
                    module = new LinkedModule(reply.get("mac"), reply.address);
                }
            }
        } catch (ApLinkCanceldException e) {
            Log.d(TAG, "link canceled");
        } catch (IOException e) {
            Log.e(TAG, "link failed", e);
            error = LinkingError.NETWORK_FAILED;
        }
        finish(module, error);
    }

    /**
     * On the main thread: the module, else the error, else a time-out, unless the round was
     * stopped; then onFinished.
     */
    private void finish(final LinkedModule module, final LinkingError error) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnLinkListener listener = mOnLinkListener;
                if (listener != null && !mStopped) {
                    if (module != null) {
                        listener.onLinked(module);
                    } else if (error != null) {
                        listener.onError(error);
                    } else {
                        listener.onTimeOut();
                    }
                }
                mSmartLinking = false;
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });
    }

    /**
     * Sends the request once a second until a reply answers it or timeoutMs has passed.
     *
     * @param address an IPv4 address as DhcpInfo gives it, low byte first
     * @return the reply, or null when none came in time
     */
    private ApLinkPayload exchange(int address, ApLinkPayload request, long timeoutMs) throws IOException, ApLinkCanceldException {
        DatagramSocket socket = new DatagramSocket();
        mSocket = socket;
        try {
            if (mStopped) {
                throw new ApLinkCanceldException();
            }
            socket.setBroadcast(true);
            InetAddress to = InetAddress.getByAddress(new byte[]{(byte) address, (byte) (address >> 8), (byte) (address >> 16), (byte) (address >> 24)});
            byte[] data = request.toBytes();
            byte[] buffer = new byte[1024];
            long now = System.nanoTime();
            long deadline = now + timeoutMs * 1000000L;
            while (now < deadline) {
                socket.send(new DatagramPacket(data, data.length, to, PORT));
                long resendAt = Math.min(deadline, now + RESEND_INTERVAL_MS * 1000000L);
                while ((now = System.nanoTime()) < resendAt) {
                    socket.setSoTimeout((int) Math.max(1, (resendAt - now) / 1000000L));
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    ApLinkPayload reply = ApLinkPayload.parse(packet);
                    if (ApLinkPayload.SEARCH.equals(request.command)
                            ? ApLinkPayload.FOUND.equals(reply.command) && Objects.equals(mApSsid, reply.get("ap_ssid"))
                            : ApLinkPayload.CONFIGURED.equals(reply.command) || ApLinkPayload.REFUSED.equals(reply.command)) {
                        return reply;
                    }
                }
            }
            return null;
        } catch (SocketException e) {
            if (mStopped) {
                throw new ApLinkCanceldException();
            }
            throw e;
        } finally {
            mSocket = null;
            socket.close();
        }
    }
}
