/*
 * Tunnel control that AdHelper uses; ads are shown on the activity returned by Context.
 */
package com.ixlatec.bullvpn.Interface;

import android.app.Activity;

public interface VPNService {
    void StartVPN();

    void StopVPN();

    void Destroy();

    Activity Context();
}
