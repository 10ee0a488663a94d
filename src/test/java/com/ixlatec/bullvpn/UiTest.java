/*
 * Robolectric tests that drive the app's screens by clicking their views and checking the intents,
 * dialogs, toasts and state labels that result. The helpers come from AppTestBase: serve starts
 * the local backend with optional setting pairs, launch builds the main screen, and the tests read
 * the outcome back through it. Any test that needs the backend calls serve before launch. The
 * start-up test stops the running server before serving new settings.
 */
package com.ixlatec.bullvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixlatec.bullvpn.Activity.MainActivity;
import com.ixlatec.bullvpn.Application.MainApplication;
import com.ixlatec.bullvpn.Application.VpnServiceImpl;
import com.ixlatec.bullvpn.ui.contact_us.ContactUsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class UiTest extends AppTestBase {
    /**
     * Clicks the view and pops the next intent that Robolectric recorded as started; this is null
     * when the click started nothing, so the caller's assert would then fail on a null intent.
     */
    private static Intent tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The drawer slides by computeScroll, which no frame drives here.
     */
    private void waitForDrawer(DrawerLayout drawer, boolean open) {
        // Each poll steps the slide once before it reads the drawer's state, so the wait ends only
        // when the animation has reached the wanted side.
        waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START) == open;
        });
    }

    @Test
    public void drawerOpensClosesAndItsItemsStartTheirScreens() throws Exception {
        serve();
        MainActivity main = launch();
        DrawerLayout drawer = main.findViewById(R.id.main_activity);
        main.findViewById(R.id.imgMenu).performClick();
        waitForDrawer(drawer, true);
        main.findViewById(R.id.imgClose).performClick();
        waitForDrawer(drawer, false);
        // Opening without animation puts the drawer straight into the open state, so the next menu
        // tap checks that the same button also closes an open drawer.
        drawer.openDrawer(GravityCompat.START, false);
        main.findViewById(R.id.imgMenu).performClick();
        waitForDrawer(drawer, false);
        // Each tap consumes exactly one started intent, so the drawer items are checked one after
        // another, each against its own target.
        assertEquals("http://127.0.0.1:8585/privacy", tap(main, R.id.divPrivacy).getDataString());
        assertEquals(Intent.ACTION_CHOOSER, tap(main, R.id.divShare).getAction());
        // The share entry in the drawer and the share icon must both wrap their intent in a
        // chooser.
        assertEquals(Intent.ACTION_CHOOSER, tap(main, R.id.imgShare).getAction());
        assertEquals(ContactUsActivity.class.getName(), tap(main, R.id.divContactUs).getComponent().getClassName());
        assertEquals("market://details?id=com.ixlatec.bullvpn", tap(main, R.id.divRate).getDataString());
    }

    @Test
    public void contactUsSendsTheMessageToTheMailApp() {
        // No backend is served here; the contact screen runs on its own.
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        ((EditText) contact.findViewById(R.id.edtMessage)).setText("Hello");
        contact.findViewById(R.id.btnSend).performClick();
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@ixlatec.com", mail.getDataString());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void serversSheetListsTheServersWithProMarked() throws Exception {
        serve();
        MainActivity main = launch();
        ListView list = openServers(main);
        // The sheet holds the four servers of the served data, and a pro server's label ends in "
        // PRO".
        assertEquals(4, list.getCount());
        assertEquals("Germany #2 PRO", list.getItemAtPosition(2));
    }

    @Test
    public void startUpPromptIsTheUpdateElseTheDueRateElseTheDueShare() throws Exception {
        serve("update_version", 2);
        launch();
        assertTrue(dialogTitle().startsWith("Update"));
        clickDialog(R.id.btnTop);
        // The update dialog's top button opens the update link from the served config.
        assertEquals("http://127.0.0.1:8585/update", shadowOf(mainController.get()).getNextStartedActivity().getDataString());
        api.stop(0);
        // With rate_every at 2, the first launch shows no rate prompt and the second one does.
        serve("rate_every", 2);
        launch();
        assertFalse(dialogTitle().startsWith("Enjoying"));
        launch();
        assertTrue(dialogTitle().startsWith("Enjoying"));
        api.stop(0);
        // A rate_every of 0 keeps the rate prompt away, so share_every at 1 shows the share prompt
        // on the first launch.
        serve("rate_every", 0, "share_every", 1);
        launch();
        assertTrue(dialogTitle().startsWith("Share"));
    }

    @Test
    @Config(qualifiers = "fa")
    public void farsiDeviceShowsFarsiCountryNames() throws Exception {
        // Ads are turned off in the served config, and the fa qualifier runs the app with Farsi
        // resources.
        serve("admob", false);
        MainActivity main = launch();
        pickServer(main, 1);
        assertEquals("فرانسه #1", location(main));
    }

    @Test
    public void secondBackWithinASecondCloses() throws Exception {
        serve();
        MainActivity main = launch();
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The two presses follow each other at once, so the second one falls inside the one-second
        // window and finishes the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void minimizingWhileConnectingResetsAndARecreatedScreenMirrorsTheTunnel() throws Exception {
        serve("admob", false);
        MainActivity main = launch();
        // Waiting for the VPN consent: connecting on screen, the tunnel down.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        tapConnect(main);
        assertEquals("Connecting", state(main));
        // Pausing and stopping the screen stands for minimizing it; a connect that is still
        // waiting for consent then falls back to Not connected.
        mainController.pause().stop();
        assertTrue(MainApplication.isMinimized);
        assertEquals("Not connected", state(main));
        // With no consent intent, prepare reports consent as already given, so this connect goes
        // on to bring the tunnel up.
        ShadowVpnService.setPrepareResult(null);
        mainController.start().resume();
        tapConnect(main);
        waitFor(() -> VpnServiceImpl.getCurrentState() == VpnServiceImpl.STATE_CONNECTED);
        // A fresh screen built while the tunnel is up must take Connected from the service's
        // current state.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Connected", state(recreated));
    }
}
