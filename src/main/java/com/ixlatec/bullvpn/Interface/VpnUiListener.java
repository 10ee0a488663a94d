/*
 * VpnServiceImpl reports tunnel progress here, and MainApplication calls OnMinimized when no
 * activity is started while the tunnel is not connected.
 */
package com.ixlatec.bullvpn.Interface;

public interface VpnUiListener {
    void onBeforeConnected();

    void onConnecting();

    void onConnected();

    void onConnectedSuccessfully();

    void onDisconnected();

    void onServerNotReachable();

    void onVpnCompletelyFailedToConnect();

    void OnMinimized();

    void OnStatReceived();
}
