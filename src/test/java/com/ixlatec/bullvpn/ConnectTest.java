/*
 * Robolectric tests of connecting and disconnecting through MainActivity: the happy path with ads
 * and saved preferences, VPN consent, cancel while connecting, the disconnect question, failover
 * between servers, a reload when all servers fail, the no-network dialog, and the two timed
 * disconnects. Most tests set admob to false so no ads need closing, and connect is the shared
 * start for tests that need an established tunnel on de1.
 */
package com.ixlatec.bullvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixlatec.bullvpn.Activity.MainActivity;
import com.ixlatec.bullvpn.Application.DataManager;
import com.ixlatec.bullvpn.Application.VpnServiceImpl;
import com.ixlatec.bullvpn.Helper.AdHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class ConnectTest extends AppTestBase {
    /**
     * Waits for both the selected id and the tunnel state, then for the Connected result dialog,
     * so callers start from a settled screen.
     */
    private MainActivity connect(Object... config) throws Exception {
        serve(config);
        MainActivity main = launch();
        tapConnect(main);
        waitFor(() -> "de1".equals(DataManager.Server_ID) && VpnServiceImpl.getCurrentState() == VpnServiceImpl.STATE_CONNECTED);
        waitFor(() -> dialogTitle().startsWith("Connected"));
        return main;
    }

    private static ConnectivityManager connectivity(MainActivity main) {
        return (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void tapConnectsThroughTheAdsAndShowsCountryAndResult() throws Exception {
        serve();
        MainActivity main = launch();
        // Tapping only after the connecting ad has loaded lets the first closeAd find it.
        waitFor(() -> AdHelper.instance.isConnectingAdLoaded());
        tapConnect(main);
        // This run closes two ads: one after the tap, and one after the state reads Connected,
        // before the result dialog appears.
        closeAd();
        waitForState(main, "Connected");
        closeAd();
        waitFor(() -> dialogTitle().startsWith("Connected"));
        waitFor(() -> "Germany #1".equals(location(main)));
        // The VpnData preferences hold the connected server's country, IP and id.
        SharedPreferences prefs = main.getSharedPreferences("VpnData", Context.MODE_PRIVATE);
        assertEquals("Germany", prefs.getString("country", ""));
        assertEquals("127.0.0.1", prefs.getString("ip", ""));
        assertEquals("de1", prefs.getString("serverId", ""));
    }

    @Test
    public void consentIsAskedFirstAndGrantingItConnects() throws Exception {
        serve("admob", false);
        MainActivity main = launch();
        // A non-null prepare result means consent is needed, so the tap starts that intent for a
        // result instead of connecting.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        tapConnect(main);
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VpnServiceImpl.STATE_DISCONNECTED, VpnServiceImpl.getCurrentState());
        // Clearing the result before delivering RESULT_OK lets the connect that follows find
        // consent already given.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        waitForState(main, "Connected");
    }

    @Test
    public void tapWhileConnectingCancels() throws Exception {
        serve("admob", false);
        MainActivity main = launch();
        tapConnect(main);
        // The state changes on the tap itself, before any idle.
        assertEquals("Connecting", state(main));
        tapConnect(main);
        // A second tap while connecting cancels instead of asking to disconnect.
        waitForState(main, "Not connected");
        assertEquals(VpnServiceImpl.STATE_DISCONNECTED, VpnServiceImpl.getCurrentState());
    }

    @Test
    public void disconnectAsksAndNoKeepsTheTunnel() throws Exception {
        MainActivity main = connect("admob", false);
        tapConnect(main);
        assertTrue(dialogTitle().startsWith("Disconnect"));
        // btnBottom is No in the disconnect question, so the tunnel must stay up.
        clickDialog(R.id.btnBottom);
        assertEquals(VpnServiceImpl.STATE_CONNECTED, VpnServiceImpl.getCurrentState());
        tapConnect(main);
        clickDialog(R.id.btnTop);
        waitForState(main, "Not connected");
        assertEquals(VpnServiceImpl.STATE_DISCONNECTED, VpnServiceImpl.getCurrentState());
        assertTrue(dialogTitle().startsWith("Disconnected"));
    }

    @Test
    public void unreachableServerFailsOverToTheNext() throws Exception {
        serve("admob", false);
        MainActivity main = launch();
        // Row 1 is France #1, whose server is not reachable; the connect moves on and ends on de2.
        pickServer(main, 1);
        assertEquals("France #1", location(main));
        tapConnect(main);
        waitFor(() -> "de2".equals(DataManager.Server_ID) && "Connected".equals(state(main)));
        assertEquals(VpnServiceImpl.STATE_CONNECTED, VpnServiceImpl.getCurrentState());
    }

    @Test
    public void allServersFailingReloadsThemAndAFailedReloadSaysServiceNotAvailable() throws Exception {
        // Both replacement servers point at a local port the test expects every attempt to fail
        // on, so the all-failed path runs.
        serve("admob", false, "servers", new JSONArray("[{\"id\": \"a\", \"hostname\": \"France\", \"config\": \"vless://a@127.0.0.1:9\"},"
                + "{\"id\": \"b\", \"hostname\": \"France\", \"config\": \"vless://b@127.0.0.1:9\"}]"));
        MainActivity main = launch();
        tapConnect(main);
        waitFor(() -> "Loading fresh servers...".equals(dialogTitle()));
        // The reload restarts from the first server, which fails again.
        waitFor(() -> !latestDialog().isShowing());
        waitFor(() -> "Loading fresh servers...".equals(dialogTitle()) && latestDialog().isShowing());
        // Stopping the API makes the reload itself fail, which must end in the Service not
        // available dialog; api is nulled so stopApi does not stop it twice.
        api.stop(0);
        api = null;
        waitFor(() -> dialogTitle().startsWith("Service"));
    }

    @Test
    public void noNetworkShowsNoInternetAndRetryConnects() throws Exception {
        serve("admob", false);
        MainActivity main = launch();
        NetworkInfo network = connectivity(main).getActiveNetworkInfo();
        // Removing the active network makes the app's check fail; the previous info is kept so it
        // can be restored before Retry.
        shadowOf(connectivity(main)).setActiveNetworkInfo(null);
        tapConnect(main);
        assertTrue(dialogTitle().startsWith("No internet"));
        assertEquals("Not connected", state(main));
        shadowOf(connectivity(main)).setActiveNetworkInfo(network);
        // btnBottom is Retry, and the network is back by then, so the connect goes through.
        clickDialog(R.id.btnBottom);
        waitFor(() -> VpnServiceImpl.getCurrentState() == VpnServiceImpl.STATE_CONNECTED);
    }

    @Test
    public void disconnectCheckerStopsTheTunnelWithoutNetwork() throws Exception {
        // A short disconnect_interval lets the checker notice the lost network within waitFor's
        // limit.
        MainActivity main = connect("admob", false, "disconnect_interval", 1);
        shadowOf(connectivity(main)).setActiveNetworkInfo(null);
        waitFor(() -> VpnServiceImpl.getCurrentState() == VpnServiceImpl.STATE_DISCONNECTED);
        assertEquals("VPN disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forcedDisconnectStopsTheTunnelAfterItsInterval() throws Exception {
        // The network checker is turned off, so only the forced disconnect can end the tunnel.
        connect("admob", false, "disconnect_checker", false, "force_disconnect", true, "force_disconnect_interval", 1);
        waitFor(() -> VpnServiceImpl.getCurrentState() == VpnServiceImpl.STATE_DISCONNECTED);
        assertEquals("VPN disconnected", ShadowToast.getTextOfLatestToast());
    }
}
