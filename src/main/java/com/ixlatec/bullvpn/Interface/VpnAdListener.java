/*
 * Receives AdHelper's load, failure, timeout and dismissal events for each kind of ad; a failure
 * may arrive synchronously during the load call when ads are off or the unit is empty.
 */
package com.ixlatec.bullvpn.Interface;

public interface VpnAdListener {
    void OnConnectingAdLoaded();

    void OnConnectingAdFailedToLoad();

    void OnConnectingAdTimeout();

    void OnConnectingAdDismissed();

    void OnConnectedAdFailedToLoad();

    void OnConnectedAdTimeout();

    void OnConnectedAdDismissed();

    void OnDisonnectedAdLoaded();

    void OnDisonnectedAdFailedToLoad();

    void OnDisconnectedAdTimeout();

    void OnDisconnectedAdDismissed();

    void OnRewardedAdLoaded();

    void OnRewardedAdFailedToLoad();

    void OnRewardedAdTimeout();

    void OnRewardedAdDismissed();
}
