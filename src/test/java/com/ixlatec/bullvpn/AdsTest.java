/*
 * Robolectric tests of where ads sit in the connect and disconnect flows. Each test serves
 * stubs/api.json with config changes and drives MainActivity through AppTestBase helpers, where
 * closeAd plays a user dismissing an ad. The tests check which dialog or state follows each ad,
 * that an expired ad is skipped, that a pro server's pick waits for its rewarded ad, and that an
 * ad server carries the ads before the chosen server is reconnected.
 */
package com.ixlatec.bullvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatec.bullvpn.Activity.MainActivity;
import com.ixlatec.bullvpn.Application.DataManager;
import com.ixlatec.bullvpn.Application.MainApplication;
import com.ixlatec.bullvpn.Application.VpnServiceImpl;
import com.ixlatec.bullvpn.ui.main.ConnectionResultDialog;

import org.junit.Test;

public class AdsTest extends AppTestBase {
    @Test
    public void disconnectAdShowsOnYesAndClosingItDisconnects() throws Exception {
        // With connecting_unit emptied, only one ad is closed after the tap, where the connect
        // test with the default config closes two.
        serve("connecting_unit", "");
        MainActivity main = launch();
        tapConnect(main);
        closeAd();
        waitFor(() -> dialogTitle().startsWith("Connected"));
        tapConnect(main);
        // btnTop confirms the disconnect question; the disconnect ad then has to close before the
        // tunnel actually stops.
        clickDialog(R.id.btnTop);
        closeAd();
        waitFor(() -> dialogTitle().startsWith("Disconnected"));
        assertEquals("Not connected", state(main));
        assertEquals(VpnServiceImpl.STATE_DISCONNECTED, VpnServiceImpl.getCurrentState());
    }

    @Test
    public void adPastItsTimeoutIsNotShownAndALateDisconnectAdWaitsForTheNextDisconnect() throws Exception {
        // An ad_timeout of 0 makes the first connect and disconnect reach their result dialogs
        // without any closeAd.
        serve("connecting_unit", "", "ad_timeout", 0);
        MainActivity main = launch();
        tapConnect(main);
        waitFor(() -> latestDialog() instanceof ConnectionResultDialog && dialogTitle().startsWith("Connected"));
        tapConnect(main);
        clickDialog(R.id.btnTop);
        waitFor(() -> dialogTitle().startsWith("Disconnected"));
        tapConnect(main);
        waitFor(() -> dialogTitle().startsWith("Connected"));
        // The second disconnect shows the ad that arrived too late for the first, and closing it
        // leads to the Disconnected result.
        tapConnect(main);
        clickDialog(R.id.btnTop);
        closeAd();
        assertTrue(dialogTitle().startsWith("Disconnected"));
    }

    @Test
    public void proServerShowsTheRewardedAdBeforeThePickApplies() throws Exception {
        serve();
        MainActivity main = launch();
        // Row 2 is the pro server Germany #2; the location stays "auto" until its rewarded ad is
        // closed.
        pickServer(main, 2);
        assertEquals("auto", location(main));
        closeAd();
        waitFor(() -> "Germany #2".equals(location(main)));
        // The connect after the pick uses the picked server, de2, once its ad is closed.
        tapConnect(main);
        closeAd();
        waitFor(() -> "de2".equals(DataManager.Server_ID));
    }

    @Test
    public void adServerCarriesTheAdsAndTheLastServerIsReconnected() throws Exception {
        // The ad server config points at local port 8585, the same port the API server is started
        // on.
        serve("ad_server", "vless://ad@127.0.0.1:8585");
        MainActivity main = launch();
        // Launch connects to the ad server before any tap, while the UI still reads Not connected.
        waitFor(MainApplication::isConnectedToAdServer);
        assertEquals("Not connected", state(main));
        tapConnect(main);
        closeAd();
        // The connected ad loads on the ad server again, then the real server is reconnected.
        waitFor(MainApplication::isConnectedToAdServer);
        closeAd();
        assertTrue(latestDialog() instanceof ConnectionResultDialog);
        waitFor(() -> VpnServiceImpl.getCurrentState() == VpnServiceImpl.STATE_CONNECTED && !MainApplication.isAdServer());
        // de1 is reconnected with noVerify set, and the result dialog is still the latest one, so
        // the reconnect adds no further dialog.
        assertEquals("de1", VpnServiceImpl.selectedServer.getId());
        assertTrue(VpnServiceImpl.noVerify);
        assertTrue(latestDialog() instanceof ConnectionResultDialog);
        assertFalse(MainApplication.isConnectedToAdServer());
    }
}
