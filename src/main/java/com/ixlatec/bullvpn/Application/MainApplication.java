/*
 * Registers itself for activity lifecycle callbacks at startup and counts the started activities.
 * When the count drops to zero while the tunnel is not connected, it tells the last launched
 * activity and sets isMinimized. The ad-server methods switch VpnServiceImpl's tunnel to a Server
 * built from the config in test mode, and connectToLastServer later returns to
 * lastConnectedServer. All of this state is static and shared across the process.
 */
package com.ixlatec.bullvpn.Application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixlatec.bullvpn.Helper.Configs;
import com.ixlatec.bullvpn.Interface.VpnUiListener;
import com.ixlatec.bullvpn.Model.Server;

/**
 * Tracks the app's activities (minimized when none is started) and the hop to the ad server, a
 * server the config may name that is used only while ads load.
 */
public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static MainApplication instance;
    public static Activity lastLaunchedActivity;
    public static String currentActivity;
    public static boolean isMinimized = false;
    public static String Country = "";
    public static Server lastConnectedServer;
    private static Server adServer;
    private static boolean adServerForDisconnecting = false;
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Country is restored from the country key of the VpnData preferences, and is empty on the
        // first run.
        Country = getSharedPreferences("VpnData", MODE_PRIVATE).getString("country", "");
        registerActivityLifecycleCallbacks(this);
    }

    public static boolean isAdServer() {
        // Compares by reference, so only the exact Server object made by connectToAdServer
        // matches.
        return adServer != null && VpnServiceImpl.selectedServer == adServer;
    }

    public static boolean isConnectedToAdServer() {
        return isAdServer() && VpnServiceImpl.getCurrentState() == VpnServiceImpl.STATE_CONNECTED;
    }

    public static boolean isConnectedToAdServerForDisconnecting() {
        return isConnectedToAdServer() && adServerForDisconnecting;
    }

    public static void connectToAdServer(boolean forDisconnecting) {
        adServerForDisconnecting = forDisconnecting;
        VpnServiceImpl.isTestMode = true;
        // Built fresh on each call with index -1, whereas API servers carry their position in the
        // array.
        adServer = new Server("ad_server", "", "", Configs.getInstance().getAdServer(), false, 0, -1);
        VpnServiceImpl.startTunnel(instance, adServer);
    }

    public static void onDisconnectedFromAdServer() {
        adServer = null;
    }

    public static void onDisconnectedFromAdServerForDisconnecting() {
        adServerForDisconnecting = false;
    }

    public static void connectToLastServer() {
        // noVerify makes VpnServiceImpl report this reconnect as a success without a traffic
        // check, and clearing isTestMode restores the usual move to the next server on a failure.
        VpnServiceImpl.noVerify = true;
        VpnServiceImpl.isTestMode = false;
        VpnServiceImpl.startTunnel(instance, lastConnectedServer);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        isMinimized = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The count is lowered before the test, so stopping the last activity gives 0 and
        // continues; a connected tunnel is never treated as minimized.
        if (--startedActivities > 0 || VpnServiceImpl.getCurrentState() == VpnServiceImpl.STATE_CONNECTED)
            return;
        // Only an activity that implements VpnUiListener is told.
        if (lastLaunchedActivity instanceof VpnUiListener)
            ((VpnUiListener) lastLaunchedActivity).OnMinimized();
        isMinimized = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
