/*
 * Runs the main VPN screen. It builds a VpnServiceImpl over the DataManager server list and shows
 * one of three looks (not connected, connecting, connected) by swapping drawables and changing the
 * speed of two rotating wheel animators. It also handles callbacks from the VPN layer and from the
 * shared AdHelper. A tap on the connect button branches on static flags held in UIHelper,
 * MainApplication and VpnServiceImpl: it may show a connecting ad first, start the tunnel after a
 * VPN-permission check and a network check, or ask before disconnecting. After a verified
 * connection it queries a configured URL for the public IP and country, stores them, and then
 * shows a connected ad or a result dialog. Picking a server from the sheet, a rewarded ad for pro
 * servers, and a fresh server download after a complete failure all feed back into the same state
 * methods.
 */
package com.ixlatec.bullvpn.Activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.ixlatec.bullvpn.Application.DataManager;
import com.ixlatec.bullvpn.Application.DataService;
import com.ixlatec.bullvpn.Application.JavaCodes;
import com.ixlatec.bullvpn.Application.MainApplication;
import com.ixlatec.bullvpn.Application.VpnServiceImpl;
import com.ixlatec.bullvpn.Helper.AdHelper;
import com.ixlatec.bullvpn.Helper.Configs;
import com.ixlatec.bullvpn.Helper.IPLocationHelper;
import com.ixlatec.bullvpn.Helper.InternetHelper;
import com.ixlatec.bullvpn.Helper.Logger;
import com.ixlatec.bullvpn.Helper.UIHelper;
import com.ixlatec.bullvpn.Interface.DataServiceListener;
import com.ixlatec.bullvpn.Interface.VPNService;
import com.ixlatec.bullvpn.Interface.VpnAdListener;
import com.ixlatec.bullvpn.Interface.VpnUiListener;
import com.ixlatec.bullvpn.Model.Server;
import com.ixlatec.bullvpn.R;
import com.ixlatec.bullvpn.ui.base.ProgressDialog;
import com.ixlatec.bullvpn.ui.base.QuestionDialog;
import com.ixlatec.bullvpn.ui.contact_us.ContactUsActivity;
import com.ixlatec.bullvpn.ui.custom_views.ClickableImageView;
import com.ixlatec.bullvpn.ui.custom_views.CurvedTextView;
import com.ixlatec.bullvpn.ui.custom_views.DrawerItemView;
import com.ixlatec.bullvpn.ui.main.ConnectionResultDialog;
import com.ixlatec.bullvpn.ui.servers.ServersSheet;
import com.ixlatec.bullvpn.ui.splash.NoInternetDialog;
import com.ixlatec.bullvpn.utils.AnimationsHelper;
import com.ixlatec.bullvpn.utils.RateDialogHelper;
import com.ixlatec.bullvpn.utils.ShareDialogHelper;
import com.ixlatec.bullvpn.utils.UpdateHelper;

import dev.dev7.lib.v2ray.V2rayController;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;


public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, VPNService, VpnAdListener, VpnUiListener {
    private static RecyclerView RV;
    /**
     * Id of the server the screen is aimed at. onCreate sets it from the first entry of
     * DataManager.Servers, and onBeforeConnected sets it from VpnServiceImpl.selectedServer.
     * setCountryDetails reads it. It is separate from DataManager.Server_ID, which drives the
     * location label and icon.
     */
    public static String Server_ID = "";
    private final AnimationsHelper animationsHelper = new AnimationsHelper();
    private ImageView imgMenu;
    private TranslateAnimation lightEffectAnimation;
    private NavigationView navigationView;
    private MenuItem nav_update;
    /**
     * Points at the process-wide AdHelper.instance once initAds has run. Every ad path in this
     * class calls through it.
     */
    private AdHelper adHelper = null;
    /**
     * Set by the first back press and cleared 1000 ms later, so only a second press inside that
     * window leaves the screen.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private DrawerItemView divRate, divShare, divContactUs, divPrivacy;
    private ClickableImageView imgClose;
    private VpnServiceImpl vpnService;
    private boolean shouldVerifyConnection = true;
    private ServersSheet serversSheet;
    /**
     * Index into the DataManager server list. setCountryDetails falls back to it when Server_ID
     * matches no server, and onCreate resets it to 0.
     */
    private int configIndex = 0;
    /**
     * Starting values only. onBeforeConnected replaces both from Configs whenever connection
     * verification is enabled.
     */
    private int checkTrafficTimeout = 3000;
    private int checkTrafficRetryCount = 2;
    /**
     * Built in initDialogs. When a pro server is picked it is replaced by a dialog with pro-server
     * titles, and OnRewardedAdDismissed dismisses whichever instance is current.
     */
    private ProgressDialog verifyingDialog;
    private ProgressDialog disconnectingDialog;
    /**
     * The two wheel animators start in onCreate and repeat forever, and later states only change
     * their duration. imgConnectRA is started only by connectingState and cancelled by the other
     * two states.
     */
    private ObjectAnimator imgConnectRA, bigWheelRA, smallWheelRA;
    private TextView txtYourLocation, txtYourLocationTitle;
    private LinearLayout linearBnv;
    private ConstraintLayout PlayButton;
    private ImageView imgLightEffect, imgConnectionWheelBig, imgConnectionWheelSmall, imgConnect, imgLocationIcon;
    private CurvedTextView txtTapToConnect;
    private View cardChangeServer;
    private TextSwitcher tsState;
    private CountDownTimer timer;
    private Handler handler = new Handler();

    /**
     * Server last picked in the servers sheet, or null. OnRewardedAdDismissed reads it to apply
     * the choice.
     */
    private Server server;

    /**
     * Use registerForActivityResult instead of startActivityForResult()
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onPermissionApplyChanged(result.getResultCode() == RESULT_OK));
    /**
     * Index of the server picked in the sheet. Zero or less means no explicit pick, and then
     * initLocationUiFromIPData shows the auto label.
     */
    private int selectedServerIndex = 0;

    /**
     * The sheet callback stores the picked server before its null check, so picking null clears
     * any earlier choice. A pro server, when a rewarded unit is configured, goes through a
     * verifying dialog and a rewarded-ad load. Every other server calls OnRewardedAdDismissed at
     * once, so both paths end in the same apply step.
     */
    private void initDialogs() {
        verifyingDialog = new ProgressDialog(MainActivity.this, getString(R.string.verifying_dialog_title_start), getString(R.string.verifying_dialog_title_end), getString(R.string.verifying_dialog_text), true);
        disconnectingDialog = new ProgressDialog(MainActivity.this, getString(R.string.disconnecting_dialog_title_start), getString(R.string.disconnecting_dialog_title_end), getString(R.string.disconnecting_dialog_text), false);
        serversSheet = new ServersSheet((model, server) -> {
            MainActivity.this.server = server;
            if (server == null)
                return;
            // Both conditions must hold for the ad path. A pro server with no rewarded unit
            // configured is applied at once, like a free one.
            if (server.isPro() && Configs.getInstance().getRewarded() != null) {
                verifyingDialog = new ProgressDialog(MainActivity.this, getString(R.string.pro_server_connecting_start), getString(R.string.pro_server_connecting_end), getString(R.string.verifying_dialog_text), true);
                verifyingDialog.show();
                // OnRewardedAdDismissed later closes the verifying dialog shown above and applies
                // the server. The other rewarded callbacks here are empty.
                adHelper.loadRewardedAd("");
            } else OnRewardedAdDismissed();


        });
    }

    /**
     * The order of the init calls matters. initViews must run before the animation inits, which
     * read the wheel and button views. The animators must exist before the state switch below,
     * because every state method changes their speed or cancels them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Many callbacks compare lastLaunchedActivity with this and do nothing when another
        // activity has since been launched.
        MainApplication.lastLaunchedActivity = this;
        setContentView(R.layout.main_activity);
        MainApplication.currentActivity = "MainActivity";
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The service starts with the current DataManager server list and with this activity as
        // its listener. Its verification flag, traffic-check timeout and retry count come from
        // Configs.
        vpnService = new VpnServiceImpl(this, DataManager.getVPNServers(), this,
                -1,
                Configs.getInstance().getShouldVerifyConnection(),
                Configs.getInstance().getCheckTrafficTimeout(),
                Configs.getInstance().getCheckTrafficRetryCount());
        vpnService.initVpn(false);
        initAds();
        initViews();
        initDialogs();
        initBigWheelAnimation();
        initSmallWheelAnimation();
        initLightEffectAnimation();
        initConnectButtonAnimation();
        UIHelper.initialize(this);
        // Only one prompt is shown, and none while finishing or minimized. An available update
        // wins, then the rate dialog; the share dialog appears only when
        // RateDialogHelper.showDialog returns false.
        if (!isFinishing() && !MainApplication.isMinimized) {
            if (UpdateHelper.isUpdateAvailable())
                UpdateHelper.checkForUpdate(this);
            else if (!RateDialogHelper.showDialog(this))
                ShareDialogHelper.showDialog(this);
        }
        // The first look depends on where the tunnel is. On a normal server the UI mirrors
        // VpnServiceImpl's state. When connected to the ad server for a disconnect, it shows
        // connected with the first server. Otherwise the first server's id becomes
        // DataManager.Server_ID before the location is drawn.
        if (!MainApplication.isAdServer()) {
            Logger.e("Tester","MainActivity : firstInit");
            // Only the disconnected and connected states are handled. Any other state leaves the
            // layout's default look in place.
            switch (VpnServiceImpl.getCurrentState()) {
                case VpnServiceImpl.STATE_DISCONNECTED:
                    notConnectedState();
                    UIHelper.connected = false;
                    break;
                case VpnServiceImpl.STATE_CONNECTED: {
                    initLocationUiFromServer_ID();
                    UIHelper.connected = true;
                    connectedState();
                    break;
                }
            }
        } else if (MainApplication.isConnectedToAdServerForDisconnecting()) {
            Logger.e("Tester","MainActivity : isConnectedToAdServerForDisconnecting ==> Connected\"");
            // Guards get(0) against an empty server list. With no servers, DataManager.Server_ID
            // keeps its earlier value.
            if (DataManager.getVPNServers().size() > 0) {
                DataManager.Server_ID = DataManager.getVPNServers().get(0).getId();
            }
            initLocationUiFromServer_ID();
            connectedState();
        } else {
            if (DataManager.getVPNServers().size() > 0) {
                DataManager.Server_ID = DataManager.getVPNServers().get(0).getId();
            }
            initLocationUiFromServer_ID();
            if (MainApplication.isAdServer()) {
                Logger.e("Tester","MainActivity : MainApplication.isAdServer() ==> Disconnected");
                notConnectedState();
            } else {
                Logger.e("Tester","MainActivity : not MainApplication.isAdServer() ==> Connected");
                connectedState();
            }
        }
        // Runs again after the branches. It returns early when DataManager.Server_ID is empty, so
        // with no id the label is left alone.
        initLocationUiFromServer_ID();

        // Without servers there is no id to hand to the service, so setup ends here.
        if (null == DataManager.getVPNServers() || DataManager.getVPNServers().size() <= 0)
            return;
        // Resets configIndex to the first entry. The static Server_ID is taken from
        // DataManager.Servers and turned back into a config index through
        // vpnService.getServerIndex.
        configIndex = 0;
        Server_ID = DataManager.Servers.get(configIndex).getId();
        vpnService.SetConfigIndex(vpnService.getServerIndex(Server_ID));
        setCountryDetails();
    }

    /**
     * A view's height is 0 until layout, so the slide animation is built in a global-layout
     * listener. It starts one display height plus the view's own height below the view and slides
     * up over 2000 ms. The listener removes itself, so the animation is built once.
     */
    private void initLightEffectAnimation() {
        imgLightEffect.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = getResources().getDisplayMetrics().heightPixels;
                lightEffectAnimation = new TranslateAnimation(0, 0, height + imgLightEffect.getHeight(), 0);
                lightEffectAnimation.setDuration(2000);
                lightEffectAnimation.setFillAfter(true);
                imgLightEffect.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * One clockwise turn every 5000 ms, repeated forever and started at once. The state methods
     * later change only its duration.
     */
    private void initBigWheelAnimation() {
        bigWheelRA = ObjectAnimator.ofFloat(imgConnectionWheelBig, "rotation", 0f, 360f);
        bigWheelRA.setDuration(5000);
        bigWheelRA.setInterpolator(new LinearInterpolator());
        bigWheelRA.setRepeatCount(ObjectAnimator.INFINITE);
        bigWheelRA.start();
    }

    /**
     * Turns counter-clockwise, 30000 ms per turn, and runs forever from creation.
     */
    private void initSmallWheelAnimation() {
        smallWheelRA = ObjectAnimator.ofFloat(imgConnectionWheelSmall, "rotation", 0f, -360f);
        smallWheelRA.setDuration(30000);
        smallWheelRA.setInterpolator(new LinearInterpolator());
        smallWheelRA.setRepeatCount(ObjectAnimator.INFINITE);
        smallWheelRA.start();
    }

    /**
     * Changing the duration of a running animator changes its speed. For example, 500 ms means two
     * full turns a second, while 30000 ms means one turn every half minute.
     */
    private void changeSmallWheelSpeed(long duration) {
        smallWheelRA.setDuration(duration);
    }

    private void changeBigWheelSpeed(long duration) {
        bigWheelRA.setDuration(duration);
    }

    /**
     * Built but not started here. connectingState starts it; notConnectedState and connectedState
     * cancel it and reset the rotation to 0.
     */
    private void initConnectButtonAnimation() {
        imgConnectRA = ObjectAnimator.ofFloat(imgConnect, "rotation", 0f, 360f);
        imgConnectRA.setDuration(1500);
        imgConnectRA.setInterpolator(new LinearInterpolator());
        imgConnectRA.setRepeatCount(ObjectAnimator.INFINITE);
    }

    /**
     * Called after connectingState when a server cannot be reached. The connect button keeps
     * spinning, while the text reads change-server and not-reachable. The big wheel slows to 25000
     * ms per turn and the small wheel speeds up to 500 ms per turn.
     */
    private void changeServerState() {
        animationsHelper.fadeVisible(txtTapToConnect, 500);
        txtTapToConnect.setText(getString(R.string.change_server));
        tsState.setText(getString(R.string.not_reachable));
        //Large Wheel
        changeBigWheelSpeed(25000);
        //Small Wheel
        changeSmallWheelSpeed(500);
    }

    /**
     * While the app is minimized this returns without touching the views or UIHelper.connected.
     */
    private void notConnectedState() {
        if (MainApplication.isMinimized)
            return;
        UIHelper.connected = false;
        txtYourLocationTitle.setText(R.string.your_location);
        txtYourLocation.setVisibility(View.VISIBLE);
        String language = Locale.getDefault().getLanguage();
        String country = MainApplication.Country;
        if (null == MainApplication.Country || MainApplication.Country.isEmpty()) {
            country = DataManager.GetSelectedCountry();
        }
        if (language.equals("fa"))
            country = IPLocationHelper.getFarsiCountryName(MainApplication.Country);
        //Large Wheel
        imgConnectionWheelBig.setImageResource(R.drawable.image_connection_wheel_big_not_connected);
        //State Text Color
        getUnVisibleStateTextView().setTextColor(ContextCompat.getColor(this, R.color.color_not_connected_title));
        //Connect State
        tsState.setText(getString(R.string.not_connected));
        //Light Effect
        imgLightEffect.clearAnimation();
        imgLightEffect.setVisibility(View.INVISIBLE);
        //Tap to connect
        animationsHelper.fadeVisible(txtTapToConnect, 500);
        txtTapToConnect.setText(getString(R.string.tap_to_connect_not_connected));
        //Connect Button
        imgConnectRA.cancel();
        imgConnect.setRotation(0f);
        imgConnect.setBackgroundResource(R.drawable.image_connect_not_connected);
        imgConnect.setImageResource(R.drawable.ic_connect_logo);
        //Bottom Bar
        linearBnv.setBackgroundResource(R.drawable.back_bnv_not_connected);
        //Large Wheel
        changeBigWheelSpeed(30000);
        //Small Wheel
        changeSmallWheelSpeed(30000);
        // Shows the world icon and, when no server has been picked, the auto label.
        initLocationUiFromIPData();
    }

    /**
     * The background thread looks up a drawable named after MainApplication.Country, lower-cased
     * with spaces turned into underscores; for example, "United States" becomes "united_states".
     * The UI part returns if the activity is finishing. Otherwise it sets the world icon, and it
     * shows the auto label while selectedServerIndex is 0 or less.
     */
    private void initLocationUiFromIPData() {
        if (MainApplication.isMinimized || isFinishing())
            return;
        new Thread(() -> {
            int drawResourceId = getResources().getIdentifier(MainApplication.Country.toLowerCase().replace(" ", "_"), "drawable", getPackageName());
            BitmapFactory.decodeResource(getResources(), drawResourceId);
            runOnUiThread(() -> {
                if (isFinishing())
                    return;
                imgLocationIcon.setImageResource(R.drawable.world);
                //Server Location
                String language = Locale.getDefault().getLanguage();
                String serName = MainApplication.Country;
                if (null == MainApplication.Country || MainApplication.Country.isEmpty()) {
                    serName = DataManager.GetSelectedCountry();
                }
                if (language.equals("fa"))
                    serName = IPLocationHelper.getFarsiCountryName(MainApplication.Country);

                if (selectedServerIndex <= 0) {

                    txtYourLocation.setText(getResources().getString(R.string.auto));
                }
                imgLocationIcon.setImageResource(R.drawable.world);
            });
        }).start();
    }

    /**
     * Unlike notConnectedState there is no minimized check, so this always updates the views. It
     * first refreshes the location from DataManager.Server_ID. It then starts the button rotation
     * and speeds the big wheel to 1500 ms per turn.
     */
    private void connectingState() {
        initLocationUiFromServer_ID();
        txtYourLocationTitle.setText(R.string.your_location);
        txtYourLocation.setVisibility(View.VISIBLE);
        //Large Wheel
        imgConnectionWheelBig.setImageResource(R.drawable.image_connection_wheel_big_connecting);
        //State Text Color
        getUnVisibleStateTextView().setTextColor(ContextCompat.getColor(this, R.color.color_connecting_title));
        //Connect State
        tsState.setText(getString(R.string.connecting));
        //Light Effect
        imgLightEffect.clearAnimation();
        imgLightEffect.setVisibility(View.INVISIBLE);
        //Tap to connect
        animationsHelper.fadeVisible(txtTapToConnect, 500);
        txtTapToConnect.setText(getString(R.string.tap_to_connect_connecting));
        //Connect Button
        imgConnectRA.start();
        imgConnect.setBackgroundResource(R.drawable.image_connect_connecting);
        imgConnect.setImageResource(R.drawable.ic_connecting);
        //Bottom Bar
        linearBnv.setBackgroundResource(R.drawable.back_bnv_not_connected);
        //Large Wheel
        changeBigWheelSpeed(1500);
        //Small Wheel
        changeSmallWheelSpeed(30000);
    }

    /**
     * Sets UIHelper.connected to true. onPlayButtonClick reads that flag to ask for confirmation
     * instead of cancelling. The light-effect view is made visible, but its slide animation is not
     * started here.
     */
    private void connectedState() {

        txtYourLocation.setVisibility(View.VISIBLE);
        //Large Wheel
        imgConnectionWheelBig.setImageResource(R.drawable.image_connection_wheel_big_connected);
        //State Text Color
        getUnVisibleStateTextView().setTextColor(ContextCompat.getColor(this, R.color.color_connected_title));
        //Connect State
        tsState.setText(getString(R.string.connected));
        //Light Effect
        imgLightEffect.setVisibility(View.VISIBLE);
        //Tap to connect
        animationsHelper.fadeVisible(txtTapToConnect, 500);
        txtTapToConnect.setText(getString(R.string.tap_to_connect_connected));
        //Connect Button
        imgConnectRA.cancel();
        imgConnect.setRotation(0f);
        imgConnect.setBackgroundResource(R.drawable.image_connect_connecting);
        imgConnect.setImageResource(R.drawable.ic_connect_logo);
        //Bottom Bar
        linearBnv.setBackgroundResource(R.drawable.back_bnv_connected);
        UIHelper.connected = true;
        //Large Wheel
        changeBigWheelSpeed(25000);
        //Small Wheel
        changeSmallWheelSpeed(30000);
    }

    /**
     * Expects the TextSwitcher to hold exactly two TextView children. It returns the one not
     * currently visible, which is the one the next setText fills and shows.
     */
    private TextView getUnVisibleStateTextView() {
        TextView tvFirstState = (TextView) tsState.getChildAt(0);
        TextView tvSecondState = (TextView) tsState.getChildAt(1);
        if (tvFirstState.getVisibility() == View.VISIBLE)
            return tvSecondState;
        else return tvFirstState;
    }

    int t_index = 0;

    /**
     * Runs after a verified connection. It sends a GET to the configured check-network URL, with a
     * JSON body built from an empty map. The reply is read on a worker thread: "query" is taken as
     * the IP and "country" as the country. Both are saved with the current server id before the
     * label and flag are updated on the UI thread.
     */
    private void GetPublicIP() {
        if (isFinishing() || MainApplication.isMinimized)
            return;
        Map<String, String> params = new HashMap<>();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Configs.getInstance().getCheckNetworkUrl(), new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isFinishing())
                    return;
                new Thread(() -> {
                    try {

                        // A reply missing any of these keys throws JSONException. That is printed,
                        // and the label and icon stay as they were.
                        String ip = response.getString("query");
                        String country = response.getString("country");
                        response.getString("countryCode").toLowerCase(Locale.ROOT);
                        // Country, ip and the current server id are kept under "VpnData".
                        SharedPreferences sp = getSharedPreferences("VpnData", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("country", country);
                        editor.putString("ip", ip);
                        editor.putString("serverId", DataManager.Server_ID);
                        editor.apply();

                        runOnUiThread(() -> {

                            // Finds the server only to add its number to the label. A server at
                            // position 2 shows as "<country> #3", and with no matching server the
                            // bare country is shown.
                            Server s = DataManager.findVPNServerById(DataManager.Server_ID);

                            String language = Locale.getDefault().getLanguage();
                            String serverName;
                            if (null != country && !country.isEmpty()) {
                                serverName = country;
                            } else {
                                serverName = DataManager.GetSelectedCountry();
                            }
                            // For the "fa" locale the converted name replaces the text chosen
                            // above. It is always taken from the reply's country, even when the
                            // fallback name was used.
                            if (language.equals("fa"))
                                serverName = IPLocationHelper.getFarsiCountryName(country);
                            if (s != null) {
                                txtYourLocation.setText(serverName + " #" + (s.getPosition() + 1));
                            } else {
                                txtYourLocation.setText(serverName);
                            }

                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            // inSampleSize 2 decodes the flag at half width and half height, which
                            // is a quarter of the pixels, before Glide crops it to a circle.
                            options.inSampleSize = 2;
                            final Bitmap bmImg = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(country.toLowerCase().replace(" ", "_"), "drawable", getPackageName()), options);

                            if (!isFinishing())
                                Glide.with(MainActivity.this).load(bmImg).circleCrop().into(imgLocationIcon);
                        });


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        }, new Response.ErrorListener() {
            // When the lookup fails, the label shows the selected country with no server number.
            // The flag is looked up from that same name.
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (isFinishing())
                    return;

                String serverName = DataManager.GetSelectedCountry();
                runOnUiThread(() -> {

                    String language = Locale.getDefault().getLanguage();
                    String displayName = serverName;
                    if (language.equals("fa"))
                        displayName = IPLocationHelper.getFarsiCountryName(serverName);
                    txtYourLocation.setText(displayName);
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    final Bitmap bmImg = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(serverName.toLowerCase().replace(" ", "_"), "drawable", getPackageName()), options);

                    if (!isFinishing())
                        Glide.with(MainActivity.this).load(bmImg).circleCrop().into(imgLocationIcon);
                });
            }
        });
        // The queue is created once, on first use, and reused by later lookups. onDestroy stops
        // it.
        if (rq == null)
            rq = Volley.newRequestQueue(this);
        int socketTimeout = 10000;
        // With a 10000 ms timeout, 3 retries and a backoff multiplier of 1, Volley doubles the
        // timeout on each retry. The attempts wait 10, 20, 40 and 80 seconds, so up to 150 s in
        // all before onErrorResponse runs.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1);
        jsonObjectRequest.setRetryPolicy(policy);
        rq.add(jsonObjectRequest);


    }

    CountDownTimer t;
    private RequestQueue rq;

    /**
     * Resolves the server for Server_ID through vpnService. When nothing matches, it takes the
     * configIndex entry of the DataManager list instead.
     */
    private void setCountryDetails() {
        String Language = Locale.getDefault().getLanguage();
        Logger.e("Verify", Server_ID);
        Server s = vpnService.findServerById(Server_ID);
        if (s == null) {
            s = DataManager.getVPNServers().get(configIndex);
        }
    }

    /**
     * AdHelper is built only when AdHelper.instance is still null, and later screens reuse the
     * same object. vpnService and adListener are pointed back at this activity so the ad callbacks
     * and VPN calls reach it.
     */
    public void initAds() {
        if (AdHelper.instance == null) {
            new AdHelper(this, this);
        }
        adHelper = AdHelper.instance;
        adHelper.vpnService = this;
        adHelper.adListener = this;
    }

    /**
     * Binds every view the state methods touch, so it must run before any of them. Both the frame
     * and the connect image route to onPlayButtonClick.
     */
    public void initViews() {
        imgLightEffect = findViewById(R.id.imgLightEffect);
        txtTapToConnect = findViewById(R.id.txtTapToConnect);
        txtYourLocation = findViewById(R.id.txtYourLocation);
        txtYourLocationTitle = findViewById(R.id.txtYourLocationTitle);
        linearBnv = findViewById(R.id.linearBnv);
        ImageView imgShare = findViewById(R.id.imgShare);
        PlayButton = findViewById(R.id.frameButton);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        nav_update = findViewById(R.id.nav_update);
        imgConnect = findViewById(R.id.imgConnect);
        imgMenu = findViewById(R.id.imgMenu);
        imgClose = findViewById(R.id.imgClose);
        View navigationHeader = navigationView.findViewById(R.id.layoutDrawer);
        divPrivacy = navigationHeader.findViewById(R.id.divPrivacy);
        divShare = navigationHeader.findViewById(R.id.divShare);
        divContactUs = navigationHeader.findViewById(R.id.divContactUs);
        divRate = navigationHeader.findViewById(R.id.divRate);
        imgLocationIcon = findViewById(R.id.imgLocationIcon);
        imgConnectionWheelBig = findViewById(R.id.imgConnectionWheelBig);
        imgConnectionWheelSmall = findViewById(R.id.imgConnectionWheelSmall);
        cardChangeServer = findViewById(R.id.cardChangeServer);
        tsState = findViewById(R.id.tsState);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The drawer is looked up on each click rather than kept in a field.
                DrawerLayout drawer = findViewById(R.id.main_activity);
                switch (v.getId()) {

                    case R.id.imgShare:
                        ShareDialogHelper.showShare(MainActivity.this);
                        break;

                    case R.id.frameButton:
                    case R.id.imgConnect:
                        onPlayButtonClick();
                        break;
                    case R.id.imgMenu:
                        onDrawerClick();
                        break;
                    case R.id.imgClose:
                        drawer.closeDrawer(GravityCompat.START);
                        break;
                    case R.id.divPrivacy:
                        drawer.closeDrawer(GravityCompat.START);
                        Intent intentPrivacy = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Configs.getInstance().getPrivacyUrl()));
                        startActivity(intentPrivacy);
                        break;
                    case R.id.divShare:
                        drawer.closeDrawer(GravityCompat.START);
                        ShareDialogHelper.showShare(MainActivity.this);
                        break;
                    case R.id.divContactUs:
                        drawer.closeDrawer(GravityCompat.START);
                        Intent intentContactUs = new Intent(MainActivity.this, ContactUsActivity.class);
                        startActivity(intentContactUs);
                        break;
                }

            }
        };
        imgShare.setOnClickListener(click);
        imgMenu.setOnClickListener(click);
        PlayButton.setOnClickListener(click);
        imgConnect.setOnClickListener(click);
        imgClose.setOnClickListener(click);
        // Shows the sheet only when it is neither added nor visible, so a quick second tap does
        // not add the same fragment twice.
        cardChangeServer.setOnClickListener(view -> {
            if (!serversSheet.isAdded() && !serversSheet.isVisible())
                serversSheet.show(getSupportFragmentManager(), null);
        });
        // Each drawer item closes the drawer before opening its own target.
        divRate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = findViewById(R.id.main_activity);
                drawer.closeDrawer(GravityCompat.START);
                RateDialogHelper.showRate(MainActivity.this);
            }
        });

        divShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = findViewById(R.id.main_activity);
                drawer.closeDrawer(GravityCompat.START);
                ShareDialogHelper.showShare(MainActivity.this);
            }
        });

        divContactUs.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = findViewById(R.id.main_activity);
                drawer.closeDrawer(GravityCompat.START);
                Intent contactUsIntent = new Intent(MainActivity.this, ContactUsActivity.class);
                startActivity(contactUsIntent);

            }
        });

        divPrivacy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = findViewById(R.id.main_activity);
                drawer.closeDrawer(GravityCompat.START);
                Intent intentPrivacy = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Configs.getInstance().getPrivacyUrl()));
                startActivity(intentPrivacy);
            }
        });
    }

    /**
     * While the tunnel is on the ad server the current look is kept. Otherwise the screen falls
     * back to not connected, though notConnectedState itself returns early while minimized.
     */
    @Override
    public void OnMinimized() {
        if (MainApplication.isConnectedToAdServer())
            return;
        notConnectedState();
    }


    /**
     * Toggles the start drawer: it opens when closed and closes when open.
     */
    public void onDrawerClick() {
        DrawerLayout drawer = findViewById(R.id.main_activity);
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.openDrawer(GravityCompat.START);
        } else {
            drawer.closeDrawer(GravityCompat.START);
        }


    }


    /**
     * There are three cases. On the ad server with the UI not connected, the ad-server link is
     * replaced by a real connection. When disconnected, a new connection starts. In any other
     * state, a connected UI asks for confirmation, and a connecting one is cancelled. noVerify is
     * cleared on every tap, so onConnectedSuccessfully goes on to its ad step.
     */
    public void onPlayButtonClick() {
        VpnServiceImpl.noVerify = false;
        if (MainApplication.isConnectedToAdServer() && !UIHelper.connected) {
            VpnServiceImpl.isTestMode = false;
            UIHelper.canceled = false;
            Logger.e("Tester", "isConnectedToAdServer");
            // If the connecting ad is loaded it is shown, and OnConnectingAdDismissed later does
            // the same stop-and-restart as the branch below.
            if (adHelper.isConnectingAdLoaded()) {
                adHelper.showConnectingAd();
            } else {
                Logger.e("Tester", "Disconnect -> onPlayButtonClick");
                StopVPN();
                MainApplication.onDisconnectedFromAdServer();
                // The restart is posted 400 ms later, so it does not run in the same pass as
                // StopVPN and the ad-server teardown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectingState();
                        StartVPN();
                    }
                }, 400);
            }
        } else if (VpnServiceImpl.getCurrentState() == VpnServiceImpl.STATE_DISCONNECTED) {
            UIHelper.canceled = false;
            Logger.e("Tester", "V2RAY_TUN_DISCONNECTED");
            if (adHelper.isConnectingAdLoaded()) {
                adHelper.showConnectingAd();
            } else {
                Logger.e("Tester", "Not isConnectingAdLoaded");
                connectingState();
                StartVPN();
            }
        } else {
            Logger.e("Tester", "else");
            // Cancelling sets UIHelper.canceled. onBeforeConnected then returns early, and
            // onConnectedSuccessfully tears down a connection that completes after the cancel.
            if (UIHelper.connected)
                showConfirmDisconnectDialog();
            else {
                UIHelper.canceled = true;
                StopVPN();
                notConnectedState();
            }
        }
    }


    /**
     * VpnService.prepare returns null once the user has allowed this app to run a VPN. Otherwise
     * the system consent screen is launched and true is returned, so StartVPN stops and continues
     * later through onPermissionApplyChanged.
     */
    private boolean grantPermission() {
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null) {
            activityResultLauncher.launch(intent);
        }
        return intent != null;
    }

    /**
     * When permission is granted, it simulates a tap on the play button. That goes back through
     * onPlayButtonClick, which may show the connecting ad before starting. When permission is
     * refused, the screen returns to not connected.
     */
    private void onPermissionApplyChanged(boolean isApplied) {

        Toast.makeText(MainActivity.this, isApplied ? "Permission granted" : "Permission not granted.", Toast.LENGTH_SHORT).show();
        if (isApplied)
            PlayButton.callOnClick();
        else notConnectedState();
    }


    /**
     * The checks run in order: permission first, then network. The service is called only when
     * both pass.
     */
    @Override
    public void StartVPN() {
        Logger.e("Tester","StartVPN1 : "+VpnServiceImpl.getCurrentState());

        if (grantPermission()) {
            Logger.e("Tester","Permission granted.");
            return;
        }

        // With no network the screen goes to not connected and shows a dialog. Its top button ends
        // the process; its bottom button retries StartVPN, which repeats these checks.
        if (!InternetHelper.isNetworkAvailable(this)) {
            Logger.e("Tester", "isNetworkAvailable");
            notConnectedState();
            showInternetDialog(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.exit(0);
                }
            }, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    StartVPN();
                }
            });
            return;
        }
        vpnService.StartVPN();
    }

    /**
     * Shows nothing when minimized or when another activity was launched after this one. The retry
     * then never happens, and the UI stays not connected.
     */
    private void showInternetDialog(final OnClickListener topButtonClick, final OnClickListener bottomButtonClick) {
        if (MainApplication.isMinimized || MainApplication.lastLaunchedActivity != this)
            return;

        new NoInternetDialog(this) {
            @Override
            public void onTopButtonClick(Dialog dialog) {
                dialog.dismiss();
                if (topButtonClick != null)
                    topButtonClick.onClick(null);
            }

            @Override
            public void onBottomButtonClick(Dialog dialog) {
                dialog.dismiss();
                if (bottomButtonClick != null)
                    bottomButtonClick.onClick(null);
            }
        }.show();
    }

    /**
     * The periodic network checker is stopped before the tunnel, so it does not act on the
     * disconnect as a dropped connection.
     */
    @Override
    public void StopVPN() {
        Logger.e("Tester","Main -> StopVPN");
        hideProgressBar();
        VpnServiceImpl.stopCheckNetworkTime();
        vpnService.StopVPN();
    }

    /**
     * Called from onDestroy and passes the call on to the service.
     */
    @Override
    public void Destroy() {
        vpnService.Destroy();
    }

    /**
     * Also reached directly from onConnectedSuccessfully when no connected ad is configured. If
     * the tunnel is still on the ad server, it switches to the last server. In either case it
     * shows the success dialog.
     */
    @Override
    public void OnConnectedAdDismissed() {
        Logger.e("Tester", "MainActivity.OnConnectedAdDismissed");
        if (MainApplication.lastLaunchedActivity != this || MainApplication.isMinimized)
            return;
        if (MainApplication.isAdServer()) {
            MainApplication.connectToLastServer();
        }
        new ConnectionResultDialog(this, true).show();
    }

    /**
     * OnConnectedAdTimeout shows the same success dialog. This one appears only while the current
     * ad's timeout has not been reached.
     */
    @Override
    public void OnConnectedAdFailedToLoad() {
        Logger.e("Tester", "MainActivity.OnConnectedAdFailedToLoad");
        if (MainApplication.isMinimized || isFinishing())
            return;
        if (!AdHelper.instance.current.IsTimeoutReached())
            new ConnectionResultDialog(this, true).show();
    }

    /**
     * This is where a confirmed disconnect is finally carried out. It is reached after the
     * disconnect ad or, when none exists, directly from onDisconnectConfirmed. The last server is
     * forgotten, the tunnel is stopped, and the disconnected dialog is shown.
     */
    @Override
    public void OnDisconnectedAdDismissed() {
        Logger.e("Tester", "OnDisconnectedAdDismissed -> null lastConnectedServer");
        MainApplication.lastConnectedServer = null;
        MainApplication.onDisconnectedFromAdServerForDisconnecting();
        Logger.e("Tester", "Disconnect -> OnDisconnectedAdDismissed");
        StopVPN();
        notConnectedState();
        new ConnectionResultDialog(this, false).show();
    }

    /**
     * Acts only if this is still the foreground screen and the tunnel is still connected. It skips
     * StopVPN's checker stop and calls the service directly.
     */
    @Override
    public void OnDisconnectedAdTimeout() {
        Logger.e("Tester", "MainActivity.OnDisconnectedAdTimeout");
        if (!(MainApplication.lastLaunchedActivity == this) ||
                MainApplication.isMinimized ||
                isFinishing() ||
                VpnServiceImpl.getCurrentState() != VpnServiceImpl.STATE_CONNECTED)
            return;
        vpnService.StopVPN();
        notConnectedState();
        MainApplication.onDisconnectedFromAdServerForDisconnecting();
        new ConnectionResultDialog(this, false).show();
    }

    /**
     * The tunnel is stopped only if still connected, but the ad-server disconnect flag is cleared
     * either way. The disconnected dialog is shown only while the ad's timeout has not been
     * reached.
     */
    @Override
    public void OnDisonnectedAdFailedToLoad() {
        Logger.e("Tester", "MainActivity.OnDisonnectedAdFailedToLoad");
        if (!(MainApplication.lastLaunchedActivity == this) || MainApplication.isMinimized || isFinishing())
            return;
        if (VpnServiceImpl.getCurrentState() == VpnServiceImpl.STATE_CONNECTED) {
            vpnService.StopVPN();
            notConnectedState();
        }
        MainApplication.onDisconnectedFromAdServerForDisconnecting();
        if (!AdHelper.instance.current.IsTimeoutReached()) {
            new ConnectionResultDialog(this, false).show();
            notConnectedState();
        }
    }

    /**
     * Shows the success dialog when the connected ad runs out of time, unless the screen is gone
     * or hidden.
     */
    @Override
    public void OnConnectedAdTimeout() {
        Logger.e("Tester", "MainActivity.OnConnectedAdTimeout");
        if (!(MainApplication.lastLaunchedActivity == this) || MainApplication.isMinimized || isFinishing())
            return;
        new ConnectionResultDialog(this, true).show();
    }

    @Override
    public void OnStatReceived() {

    }

    @Override
    public void OnRewardedAdLoaded() {
    }

    @Override
    public void OnRewardedAdFailedToLoad() {
    }

    @Override
    public void OnRewardedAdTimeout() {
    }

    /**
     * Applies the server picked in the sheet, either after its rewarded ad or directly for free
     * servers. DataManager.Server_ID, the config index, the label and the flag are updated at
     * once. The running tunnel is then stopped on a worker thread, so the choice takes effect on
     * the next connect.
     */
    @Override
    public void OnRewardedAdDismissed() {
        if (verifyingDialog != null && verifyingDialog.isShowing())
            verifyingDialog.dismiss();
        if (server != null) {
            DataManager.Server_ID = server.getId();
            // A selectedServerIndex above 0 that fits the list makes initLocationUiFromServer_ID pick this
            // server by index instead of by id.
            selectedServerIndex = server.getIndex();
            // An index of 0 or less is passed as 0, the first config.
            if (server.getIndex() > 0) {
                vpnService.SetConfigIndex(server.getIndex());
            } else vpnService.SetConfigIndex(0);

            // The flag drawable is named after the hostname, lower-cased with spaces as
            // underscores, the same rule as the other flag lookups.
            int drawResourceId = getResources().getIdentifier(server.getHostname().toLowerCase().replace(" ", "_"), "drawable", getPackageName());

            if (Locale.getDefault().getLanguage().equals("fa")) {
                String serverName = IPLocationHelper.getFarsiCountryName(server.getHostname());
                txtYourLocation.setText(serverName + " #" + (server.getPosition() + 1));
            } else {
                txtYourLocation.setText(server.getHostname() + " #" + (server.getPosition() + 1));
            }
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawResourceId);
            Glide.with(this).load(bitmap).circleCrop().into(imgLocationIcon);


            // The ad-server state is cleared and V2Ray is stopped off the UI thread. The
            // not-connected look is then posted back to the UI thread.
            new Thread(() -> {
                MainApplication.lastConnectedServer = null;
                MainApplication.onDisconnectedFromAdServerForDisconnecting();
                V2rayController.StopV2ray(MainApplication.instance.getApplicationContext());
                runOnUiThread(() -> {
                    notConnectedState();
                });
            }).start();
        }
    }

    /**
     * Runs when the connecting ad closes. The stop and the ad-server reset always run. The restart
     * is skipped when another activity was launched after this one; otherwise it is posted 400 ms
     * later, as in onPlayButtonClick.
     */
    @Override
    public void OnConnectingAdDismissed() {
        Logger.e("Tester", "MainActivity.OnConnectingAdDismissed");
        StopVPN();
        MainApplication.onDisconnectedFromAdServer();
        Handler handler = new Handler();
        if (!(MainApplication.lastLaunchedActivity == this))
            return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectingState();
                MainActivity.this.StartVPN();
            }
        }, 400);
    }

    @Override
    public void OnConnectingAdLoaded() {

    }

    @Override
    public void OnConnectingAdFailedToLoad() {

    }

    @Override
    public void OnDisonnectedAdLoaded() {

    }

    /**
     * When the connecting ad times out, the VPN starts at once without the connecting look, but
     * only on the foreground screen.
     */
    @Override
    public void OnConnectingAdTimeout() {
        if (!(MainApplication.lastLaunchedActivity == this))
            return;
        StartVPN();
    }

    /**
     * Handles drawer menu items that share ids with the drawer views. It returns true on every
     * path, which marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = findViewById(R.id.main_activity);
        switch (item.getItemId()) {
            case R.id.divPrivacy:
                drawer.closeDrawer(GravityCompat.START);
                Intent intentPrivacy = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Configs.getInstance().getPrivacyUrl()));
                startActivity(intentPrivacy);
                break;
            case R.id.divShare:
                drawer.closeDrawer(GravityCompat.START);
                ShareDialogHelper.showShare(MainActivity.this);
                break;
            case R.id.divContactUs:
                drawer.closeDrawer(GravityCompat.START);
                Intent intentContactUs = new Intent(MainActivity.this, ContactUsActivity.class);
                startActivity(intentContactUs);
                break;

            case R.id.divRate:
                drawer.closeDrawer(GravityCompat.START);
                RateDialogHelper.showRate(MainActivity.this);
                break;
        }
        return true;
    }

    /**
     * Two presses within 1000 ms leave the screen. For example, a press at 0 ms shows the toast
     * and a press at 700 ms exits, while a press at 1200 ms only shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.ea_double_back_btn), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 1000);

    }

    /**
     * The service is shut down before the activity. Stopping the Volley queue halts its
     * dispatchers, so pending IP lookups are not delivered.
     */
    @Override
    protected void onDestroy() {
        Destroy();
        if (rq != null)
            rq.stop();
        super.onDestroy();
    }

    /**
     * Confirming goes to onDisconnectConfirmed. Declining only closes the dialog and leaves the
     * tunnel up.
     */
    public void showConfirmDisconnectDialog() {
        new QuestionDialog(this, R.drawable.ic_disconnect_question, getString(R.string.disconnect_question_start), getString(R.string.disconnect_question_end), false) {
            @Override
            public void onPositiveButtonClick(Dialog dialog) {
                dialog.dismiss();
                MainActivity.this.onDisconnectConfirmed();
            }

            @Override
            public void onNegativeButtonClick(Dialog dialog) {
                dialog.dismiss();
            }
        }.show();
    }

    /**
     * The actual stop happens only in OnDisconnectedAdDismissed or in the disconnect-ad callbacks.
     * A ready ad is shown. A configured but unready ad is loaded with a disconnecting message.
     * With no disconnect ad, the stop runs right away.
     */
    private void onDisconnectConfirmed() {
        if (adHelper.isDisconnectAdExists()) {
            if (adHelper.isDisconnectAdReady()) {
                adHelper.showDisconnectedAd();
            } else {
                adHelper.loadDisconnectedAd(getResources().getString(R.string.vpndisconnecting), true);
            }
        } else {
            OnDisconnectedAdDismissed();
        }
    }

    /**
     * Returns when minimized, finishing or when DataManager.Server_ID is empty. Otherwise the
     * server lookup and flag decode run on a worker thread, and the label and icon are set on the
     * UI thread. If the list has entries but no id matches, the first server is used.
     */
    private void initLocationUiFromServer_ID() {
        if (MainApplication.isMinimized || isFinishing() || TextUtils.isEmpty(DataManager.Server_ID))
            return;
        new Thread(() -> {
            // A single-element array lets the chosen server be assigned in several branches and
            // still be captured by the UI-thread lambda, which needs an effectively final
            // variable.
            Server s[] = new Server[1];
            // Selection order: a positive selectedServerIndex inside the list wins, then the server
            // matching DataManager.Server_ID, then the first server.
            if (this.selectedServerIndex > 0 && DataManager.getVPNServers().size() > this.selectedServerIndex)
                s[0] = DataManager.getVPNServers().get(this.selectedServerIndex);
            else s[0] = DataManager.findVPNServerById(DataManager.Server_ID);
            if (s[0] == null) {
                s[0] = DataManager.getVPNServers().get(0);
            }

            int drawResourceId = getResources().getIdentifier(s[0].getHostname().toLowerCase().replace(" ", "_"), "drawable", getPackageName());
            final Bitmap bmImg = BitmapFactory.decodeResource(getResources(), drawResourceId);

            runOnUiThread(() -> {
                if (isFinishing())
                    return;
                Glide.with(MainActivity.this).load(bmImg).circleCrop().into(imgLocationIcon);
                //Server Location
                String language = Locale.getDefault().getLanguage();
                String serName = s[0].getHostname();
                if (language.equals("fa"))
                    serName = IPLocationHelper.getFarsiCountryName(s[0].getHostname());
                // Positions are zero-based, so the server at position 0 reads "<hostname> #1".
                txtYourLocation.setText(String.format("%s #%s", serName, s[0].getPosition() + 1));
            });
        }).start();
    }

    /**
     * Ignored after a cancel. Otherwise it records the selected server's id. When verification is
     * on, it reloads the traffic-check timeout and retry count from Configs before the connection
     * is checked.
     */
    @Override
    public void onBeforeConnected() {
        if (UIHelper.canceled)
            return;
        if (VpnServiceImpl.selectedServer != null) {
            Server_ID = VpnServiceImpl.selectedServer.getId();
            Logger.e("Tester", VpnServiceImpl.selectedServer.getIp());
        }

        if (Configs.getInstance().getShouldVerifyConnection()) {
            checkTrafficTimeout = Configs.getInstance().getCheckTrafficTimeout();
            checkTrafficRetryCount = Configs.getInstance().getCheckTrafficRetryCount();
            showProgressBar();
        }

        setCountryDetails();

    }

    @Override
    public void onConnecting() {

    }

    /**
     * A tunnel to the ad server is not shown as connected. The connected look for real servers
     * also comes from onConnectedSuccessfully.
     */
    @Override
    public void onConnected() {
        if (MainApplication.isConnectedToAdServer())
            return;
        connectedState();
    }

    /**
     * After a cancel, a late success is torn down. Otherwise the screen shows connected and looks
     * up the public IP. The network checker starts only for a non-ad server with at least one
     * checker enabled. The connected server is recorded for later reconnects. Unless noVerify is
     * set, it loads a connected ad when AdMob and a connected unit are configured and this is the
     * foreground screen, or else goes straight to OnConnectedAdDismissed.
     */
    @Override
    public void onConnectedSuccessfully() {
        if (t != null) t.cancel();
        if (!UIHelper.canceled) {
            hideProgressBar();
            connectedState();
            GetPublicIP();
            if ((Configs.getInstance().isDisconnectCheckerEnabled() ||
                    Configs.getInstance().isForceDisconnectEnabled()) &&
                    (!MainApplication.isConnectedToAdServer() && !MainApplication.isAdServer())) {
                Logger.e("Tester","MainActivity : onConnectedSuccessfully -startCheckNetworkTimer ");
                VpnServiceImpl.startCheckNetworkTimer(this, getString(R.string.vpn_disconnected),
                        Configs.getInstance().getDisconnectInterval(),
                        Configs.getInstance().getForceDisconnectInterval(),
                        Configs.getInstance().isDisconnectCheckerEnabled(),
                        Configs.getInstance().isForceDisconnectEnabled());
            }
            MainApplication.lastConnectedServer = VpnServiceImpl.selectedServer;
            Logger.e("Tester", "onConnectedSuccessfully -> set lastConnectedServer");
            if (VpnServiceImpl.noVerify)
                return;
            if (Configs.getInstance().isAdmobEnabled() &&
                    !TextUtils.isEmpty(Configs.getInstance().getConnectedUnit()) &&
                    MainApplication.lastLaunchedActivity == this)
                adHelper.loadConnectedAd(getResources().getString(R.string.vpnconnecting));
            else OnConnectedAdDismissed();
        } else {
            Logger.e("Tester", "Disconnect -> onConnectedSuccessfully");
            notConnectedState();
            StopVPN();
        }
    }


    @Override
    public void onDisconnected() {

    }

    /**
     * Switches to the connecting look and then overrides its texts and wheel speeds with the
     * not-reachable look.
     */
    @Override
    public void onServerNotReachable() {
        hideProgressBar();
        connectingState();
        changeServerState();
    }

    /**
     * Loading dialog shown while fresh servers are fetched after a complete failure. The fetch
     * callbacks act only while it is still showing.
     */
    ProgressDialog pd;

    /**
     * Runs only when the latest launched activity is a MainActivity. It resets the UI, downloads
     * the server list again, and on success restarts the connection from config index 0 with the
     * new list.
     */
    @Override
    public void onVpnCompletelyFailedToConnect() {
        if (!(MainApplication.lastLaunchedActivity instanceof MainActivity)) {
            return;
        }

        MainApplication.lastConnectedServer = null;
        Logger.e("Tester", "onVpnCompletelyFailedToConnect");
        vpnService.StopVPN();
        hideProgressBar();
        notConnectedState();
        DataService dataService = new DataService(MainApplication.lastLaunchedActivity, new DataServiceListener() {
            @Override
            public void onGetDataFromServerFinished() {
                // A result that arrives after the dialog has been dismissed is ignored, so the
                // restart runs at most once per visible dialog.
                if (null == pd || !pd.isShowing())
                    return;
                Logger.e("Tester", "VPNServiceImpl.onGetDataFromServerFinished");
                pd.dismiss();
                vpnService.SetServersSource(DataManager.getVPNServers());
                vpnService.SetConfigIndex(0);
                connectingState();
                StartVPN();
            }

            @Override
            public void onGetDataFromServerFailed(int errorCode) {
                if (null != pd && pd.isShowing()) {
                    Logger.e("Tester", "VPNServiceImpl.onGetDataFromServerFailed");
                    pd.dismiss();
                }
                // On failure, a service-not-available dialog is shown whose button restarts the
                // app.
                UIHelper.showServiceNotAvailable(MainApplication.lastLaunchedActivity, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIHelper.RestartApp();
                    }
                });
            }

            @Override
            public void onGetDataFromDefaultServerFailed(int errorCode) {
                if (null != pd && pd.isShowing()) {
                    Logger.e("Tester", "VPNServiceImpl.onGetDataFromServerFailed");
                    pd.dismiss();
                }
                UIHelper.showServiceNotAvailable(MainApplication.lastLaunchedActivity, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIHelper.RestartApp();
                    }
                });
            }
        });
        // The dialog is created and shown before load starts. The finished callback checks
        // pd.isShowing(), so a dialog shown later would make it return early.
        pd = JavaCodes.showProgressDialog(MainApplication.lastLaunchedActivity, "Loading fresh servers...");
        pd.show();

        dataService.load(MainApplication.lastLaunchedActivity);
    }

    private void showProgressBar() {
    }

    private void hideProgressBar() {
    }

    /**
     * Hands this activity to code that uses the VPNService interface and needs an Activity.
     */
    @Override
    public Activity Context() {
        return this;
    }
}
