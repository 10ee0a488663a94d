/*
 * StartVPN takes servers[configIndex], records it as selectedServer and in DataManager, and starts
 * the tunnel. V2rayController then calls onStateChanged, which must have been registered first
 * through initVpn. A disconnect while the tunnel is still starting, or a failed traffic check,
 * leads to tryNextServer, and once the list runs out the listener gets
 * onVpnCompletelyFailedToConnect. The static fields are shared with MainApplication's ad-server
 * hop, and the network timers all run on one main-thread Handler.
 */
package com.ixlatec.bullvpn.Application;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixlatec.bullvpn.Helper.Configs;
import com.ixlatec.bullvpn.Helper.InternetHelper;
import com.ixlatec.bullvpn.Helper.Logger;
import com.ixlatec.bullvpn.Interface.VPNService;
import com.ixlatec.bullvpn.Interface.VpnUiListener;
import com.ixlatec.bullvpn.Model.Server;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import dev.dev7.lib.v2ray.V2rayController;

/**
 * Drives the tunnel over a list of servers: connects to servers[configIndex], checks the traffic
 * through the config's check URL and moves on to the next server when one is not reachable.
 */
public class VpnServiceImpl implements VPNService, V2rayController.StateListener {
    /**
     * These are the codes getCurrentState returns, so callers compare against these constants
     * rather than the library's states.
     */
    public static final int STATE_CONNECTED = 3813;
    public static final int STATE_CONNECTING = 3812;
    public static final int STATE_DISCONNECTED = 4329;
    public static Server selectedServer;
    /**
     * When true, a connect is reported as successful without the traffic check, even if
     * shouldVerifyConnection is set.
     */
    public static boolean noVerify = false;
    /**
     * In test mode a disconnect does not move to the next server, and a connect is neither
     * verified nor reported as successful.
     */
    public static boolean isTestMode = false;
    // True from the tunnel's connecting report until it connects or is stopped, so a disconnect in
    // between means the server could not be reached.
    private static boolean starting = false;
    /**
     * All check-network timers share this handler, so stopCheckNetworkTime cancels every pending
     * one at once.
     */
    private static final Handler timers = new Handler(Looper.getMainLooper());

    private final Activity activity;
    private List<Server> servers;
    private final VpnUiListener listener;
    /**
     * The position in servers that StartVPN uses next; tryNextServer increments it.
     */
    private int configIndex;
    private final boolean shouldVerifyConnection;
    private final int checkTrafficTimeout;
    private final int checkTrafficRetryCount;

    public VpnServiceImpl(Activity activity, List<Server> servers, VpnUiListener listener, int configIndex,
                          boolean shouldVerifyConnection, int checkTrafficTimeout, int checkTrafficRetryCount) {
        this.activity = activity;
        this.servers = servers;
        this.listener = listener;
        this.configIndex = configIndex;
        this.shouldVerifyConnection = shouldVerifyConnection;
        this.checkTrafficTimeout = checkTrafficTimeout;
        this.checkTrafficRetryCount = checkTrafficRetryCount;
    }

    public static int getCurrentState() {
        // Any state other than connected or connecting is reported as disconnected.
        switch (V2rayController.getConnectionState()) {
            case CONNECTED:
                return STATE_CONNECTED;
            case CONNECTING:
                return STATE_CONNECTING;
            default:
                return STATE_DISCONNECTED;
        }
    }

    static void startTunnel(Context context, Server server) {
        // selectedServer is set before the start, so state reports and isAdServer already see the
        // new server.
        selectedServer = server;
        V2rayController.StartV2ray(context, server.getConfig());
    }

    public void initVpn(boolean isTestMode) {
        VpnServiceImpl.isTestMode = isTestMode;
        // Only one instance receives state reports at a time; Destroy clears the hook only if this
        // instance still holds it.
        V2rayController.listener = this;
    }

    public void SetConfigIndex(int configIndex) {
        this.configIndex = configIndex;
    }

    public void SetServersSource(List<Server> servers) {
        this.servers = servers;
    }

    public int getServerIndex(String id) {
        // An unknown id makes findServerById return null, indexOf(null) then gives -1, and
        // StartVPN treats -1 as 0.
        return servers.indexOf(findServerById(id));
    }

    public Server findServerById(String id) {
        for (Server server : servers)
            if (server.getId().equals(id))
                return server;
        return null;
    }

    @Override
    public void StartVPN() {
        // A negative index, such as -1 from getServerIndex, starts from the first server.
        if (configIndex < 0)
            configIndex = 0;
        // An index past the end, e.g. 3 in a list of 3 servers, ends the attempt with the final
        // failure, and no tunnel is started.
        if (configIndex >= servers.size()) {
            listener.onVpnCompletelyFailedToConnect();
            return;
        }
        selectedServer = servers.get(configIndex);
        DataManager.Server_ID = selectedServer.getId();
        listener.onBeforeConnected();
        startTunnel(activity, selectedServer);
    }

    @Override
    public void StopVPN() {
        // Cleared before stopping, so the DISCONNECTED report that follows is not taken as a
        // failed start.
        starting = false;
        V2rayController.StopV2ray(activity);
    }

    @Override
    public void Destroy() {
        if (V2rayController.listener == this)
            V2rayController.listener = null;
    }

    @Override
    public Activity Context() {
        return activity;
    }

    @Override
    public void onStateChanged(V2rayController.ConnectionState state) {
        switch (state) {
            case CONNECTING:
                starting = true;
                listener.onConnecting();
                break;
            case DISCONNECTED:
                // failed must be read before starting is cleared on the next line.
                boolean failed = starting && !isTestMode;
                starting = false;
                listener.onDisconnected();
                if (failed)
                    tryNextServer();
                break;
            case CONNECTED:
                starting = false;
                listener.onConnected();
                // The ad-server hop is never verified and never reported as a success.
                if (isTestMode)
                    break;
                // With verification on and noVerify off, success waits for verifyConnection;
                // otherwise it is reported at once.
                if (shouldVerifyConnection && !noVerify)
                    verifyConnection();
                else listener.onConnectedSuccessfully();
                break;
        }
    }

    private void tryNextServer() {
        // Stops the current tunnel and reports the unreachable server, then StartVPN tries the
        // next index.
        StopVPN();
        listener.onServerNotReachable();
        configIndex++;
        StartVPN();
    }

    private void verifyConnection() {
        // The server is captured now, so the UI-thread callback can tell whether the tunnel
        // changed during the check.
        Server server = selectedServer;
        String url = Configs.getInstance().getCheckNetworkUrl();
        // The HTTP check runs off the main thread, and its result comes back on the activity's UI
        // thread.
        new Thread(() -> {
            boolean reached = false;
            // Makes at least one attempt even for a retry count of 0 or less; with the default
            // count of 2 it makes up to two attempts and stops at the first success.
            for (int i = 0; i < Math.max(1, checkTrafficRetryCount) && !reached; i++)
                reached = checkTraffic(url);
            boolean verified = reached;
            activity.runOnUiThread(() -> {
                // A stop or another server since the check started makes its result stale.
                if (server != selectedServer || getCurrentState() != STATE_CONNECTED)
                    return;
                if (verified)
                    listener.onConnectedSuccessfully();
                else tryNextServer();
            });
        }).start();
    }

    private boolean checkTraffic(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(checkTrafficTimeout);
            connection.setReadTimeout(checkTrafficTimeout);
            // Any 2xx status counts as reached: 204/100 is 2, while 301/100 is 3 and fails.
            return connection.getResponseCode() / 100 == 2;
        } catch (IOException e) {
            Logger.e("Tester", "checkTraffic : " + e.getMessage());
            return false;
        }
    }

    /**
     * Every disconnectInterval s the checker looks for a network; without one, or once
     * forceDisconnectInterval s have passed, the tunnel is stopped and the message toasted.
     */
    public static void startCheckNetworkTimer(Activity activity, String message, int disconnectInterval,
                                              int forceDisconnectInterval, boolean checker, boolean force) {
        // Pending timers are cleared first, so a second call replaces the earlier timers instead
        // of adding to them.
        stopCheckNetworkTime();
        Runnable disconnect = () -> {
            // The disconnect also cancels the other timer, so the force timer and the checker
            // together stop the tunnel at most once.
            stopCheckNetworkTime();
            starting = false;
            V2rayController.StopV2ray(activity);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        };
        if (force)
            timers.postDelayed(disconnect, forceDisconnectInterval * 1000L);
        if (checker)
            timers.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // While a network is present, the checker reschedules itself; with the default
                    // of 10 it polls every 10000 ms.
                    if (!InternetHelper.isNetworkAvailable(activity))
                        disconnect.run();
                    else timers.postDelayed(this, disconnectInterval * 1000L);
                }
            }, disconnectInterval * 1000L);
    }

    public static void stopCheckNetworkTime() {
        // A null token removes every callback and message on the handler.
        timers.removeCallbacksAndMessages(null);
    }
}
