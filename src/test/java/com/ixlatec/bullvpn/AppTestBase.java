/*
 * A shared base for the Robolectric app tests. Each test resets static app state, starts a local
 * ApiServer with a possibly edited copy of stubs/api.json, launches through SplashActivity into
 * MainActivity, and drives it with helpers that read the state switcher, the location text and the
 * latest dialog. waitFor advances the main looper in 20 ms steps while really sleeping, so both
 * background threads and posted delays make progress. serve must run before launch for the splash
 * load to succeed, and the API server is stopped after each test.
 */
package com.ixlatec.bullvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.ixlatec.bullvpn.Activity.MainActivity;
import com.ixlatec.bullvpn.Application.DataManager;
import com.ixlatec.bullvpn.Application.MainApplication;
import com.ixlatec.bullvpn.Application.VpnServiceImpl;
import com.ixlatec.bullvpn.Helper.AdHelper;
import com.ixlatec.bullvpn.Helper.Configs;
import com.ixlatec.bullvpn.Helper.UIHelper;
import com.ixlatec.bullvpn.ui.splash.SplashActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import api.ApiServer;
import dev.dev7.lib.v2ray.V2rayController;

/**
 * Starts the app as its launcher does, against ApiServer serving stubs/api.json or a changed copy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected HttpServer api;
    protected ActivityController<MainActivity> mainController;

    /**
     * Static fields outlive a test in the same JVM, so everything an earlier test could have
     * changed is put back. That means no VPN consent needed, tunnel stopped, no ad helper, no
     * servers or selection, network check stopped, ad-server flag cleared, and an empty config.
     */
    @Before
    public void resetApp() {
        ShadowVpnService.setPrepareResult(null);
        V2rayController.StopV2ray(null);
        AdHelper.instance = null;
        DataManager.Servers.clear();
        DataManager.Server_ID = "";
        VpnServiceImpl.selectedServer = null;
        VpnServiceImpl.noVerify = false;
        VpnServiceImpl.isTestMode = false;
        VpnServiceImpl.stopCheckNetworkTime();
        MainApplication.isMinimized = false;
        MainApplication.lastConnectedServer = null;
        MainApplication.onDisconnectedFromAdServer();
        UIHelper.connected = false;
        UIHelper.canceled = false;
        Configs.getInstance().setConfig(new JSONObject());
    }

    @After
    public void stopApi() {
        // api is null when a test never served, or when it stopped the server itself and set the
        // field to null.
        if (api != null)
            api.stop(0);
    }

    /**
     * Serves stubs/api.json with the given config keys (or "servers") and values changed.
     */
    protected void serve(Object... config) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api.json")), StandardCharsets.UTF_8));
        // Arguments are read as key-value pairs, two at a time. "servers" replaces the top-level
        // list; every other key goes into the config object. Example: serve("admob", false) sets
        // config.admob to false. An odd count throws on the missing value.
        for (int i = 0; i < config.length; i += 2)
            ("servers".equals(config[i]) ? data : data.getJSONObject("config")).put((String) config[i], config[i + 1]);
        // The edited copy goes to a temporary file deleted at JVM exit, so stubs/api.json stays
        // unchanged.
        File file = File.createTempFile("api", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The port is fixed, so a server left running would keep the next test's server from
        // binding; stopApi prevents that.
        api = ApiServer.start(file.getPath(), 8585);
    }

    /**
     * The launcher: SplashActivity loads the data and starts MainActivity.
     */
    protected MainActivity launch() {
        // setup runs create through resume, so the splash's load starts here.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        // Polls until the splash has started an activity; peeking leaves the intent queued.
        waitFor(() -> (next[0] = shadowOf(splash.get()).peekNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // As on a device, the started activity comes up before the finished one stops.
        mainController = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        splash.pause().stop().destroy();
        // Idling runs MainActivity's posted startup work before the test interacts with it.
        idle();
        return mainController.get();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main loop, its clock going on with real time, until the condition holds (at most 15 s).
     */
    protected void waitFor(BooleanSupplier condition) {
        // 750 rounds of 20 ms make the 15 s limit. The condition is checked before each round, so
        // a condition that already holds costs nothing.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            // idleFor moves the looper clock forward and runs the tasks due by then, so
            // postDelayed timers fire. Sleeping the same time lets real threads, such as the HTTP
            // server's, keep pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The final check turns a timeout into a test failure.
        assertTrue(condition.getAsBoolean());
    }

    protected void waitForState(MainActivity main, String text) {
        waitFor(() -> text.equals(state(main)));
    }

    protected static String state(MainActivity main) {
        TextSwitcher tsState = main.findViewById(R.id.tsState);
        // Robolectric's ViewAnimator shadow keeps a displayed child of its own, so TextSwitcher's
        // setText always writes the same child, its getNextView().
        return ((TextView) tsState.getNextView()).getText().toString();
    }

    protected static String location(MainActivity main) {
        return ((TextView) main.findViewById(R.id.txtYourLocation)).getText().toString();
    }

    protected static void tapConnect(MainActivity main) {
        main.findViewById(R.id.frameButton).performClick();
    }

    /**
     * Opens the servers sheet from the location card.
     */
    protected ListView openServers(MainActivity main) {
        main.findViewById(R.id.cardChangeServer).performClick();
        idle();
        // Takes the sheet to be the only fragment, whose view is the ListView that ServersSheet
        // returns.
        return (ListView) main.getSupportFragmentManager().getFragments().get(0).getView();
    }

    protected void pickServer(MainActivity main, int row) {
        // Passing row as both position and id drives the sheet's item listener directly; that
        // listener ignores the view argument.
        openServers(main).performItemClick(null, row, row);
        idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogTitle() {
        // Returns an empty string when no dialog exists or the dialog has no txtTitle, so
        // startsWith checks fail instead of throwing.
        TextView title = latestDialog() == null ? null : latestDialog().findViewById(R.id.txtTitle);
        return title == null ? "" : title.getText().toString();
    }

    protected static void clickDialog(int buttonId) {
        // Requires a showing dialog with that button; otherwise this throws NullPointerException.
        latestDialog().findViewById(buttonId).performClick();
    }

    /**
     * Waits for the ad stand-in's dialog and closes it.
     */
    protected void closeAd() {
        // isShowing skips an ad dialog that was already dismissed but is still the latest.
        waitFor(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever closing the ad triggers before the test's next step.
        idle();
    }
}
