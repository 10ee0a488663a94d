/*
 * Tests of the launch path. A normal start loads the four stub servers and shows Not connected
 * with location auto. A start with no API server shows the service-not-available message, whose
 * button restarts into SplashActivity. A start without network shows No internet until Retry finds
 * both a network and a served API.
 */
package com.ixlatec.bullvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixlatec.bullvpn.Activity.MainActivity;
import com.ixlatec.bullvpn.Application.DataManager;
import com.ixlatec.bullvpn.ui.splash.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {
    @Test
    public void startLoadsServersAndShowsNotConnected() throws Exception {
        serve();
        MainActivity main = launch();
        waitFor(() -> "auto".equals(location(main)));
        assertEquals("Not connected", state(main));
        assertEquals(4, DataManager.getVPNServers().size());
        assertEquals("Germany", DataManager.getVPNServers().get(2).getHostname());
        // Position is not the list index: index 2 holds Germany at position 1, which is shown as
        // Germany #2.
        assertEquals(1, DataManager.getVPNServers().get(2).getPosition());
    }

    @Test
    public void apiDownShowsServiceNotAvailable() {
        // There is no serve call here, so nothing listens on the API port and the load fails.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> dialogTitle().startsWith("Service"));
        // btnTop restarts the app, which shows up as SplashActivity being started on the
        // application.
        clickDialog(R.id.btnTop);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noNetworkShowsNoInternetAndRetryLoads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // setup runs onCreate, which finds no network and shows the dialog before any API exists.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(dialogTitle().startsWith("No internet"));
        // The API is served only now, before Retry, so the retried load can succeed.
        serve();
        shadowOf(cm).setActiveNetworkInfo(network);
        clickDialog(R.id.btnBottom);
        // Success shows up as the splash starting its next activity.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
    }
}
