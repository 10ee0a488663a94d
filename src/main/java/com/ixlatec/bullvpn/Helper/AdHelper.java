/*
 * The constructor starts loading the connecting ad at once. The connected, disconnected and
 * rewarded ads load only on request, and vpnService must be set first, because their load and show
 * use its activity. Every load goes through load, which fails at once when ads are off or the unit
 * is empty. Otherwise it may first switch the tunnel to the ad server, shows an optional progress
 * dialog, arms a timeout and hands the unit to AdNetwork. The load, failure and timeout paths all
 * close the dialog, and current always points at the most recently started ad.
 */
package com.ixlatec.bullvpn.Helper;

import android.app.Activity;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixlatec.bullvpn.Application.JavaCodes;
import com.ixlatec.bullvpn.Application.MainApplication;
import com.ixlatec.bullvpn.Interface.VPNService;
import com.ixlatec.bullvpn.Interface.VpnAdListener;
import com.ixlatec.bullvpn.ui.base.ProgressDialog;

import ads.AdNetwork;

/**
 * Loads and shows the connecting, connected, disconnect and rewarded ads on vpnService's activity
 * and reports them to adListener.
 */
public class AdHelper {
    /**
     * Set by each constructor call, so it points at the newest helper.
     */
    public static AdHelper instance;
    public VPNService vpnService;
    public VpnAdListener adListener;
    public Ad current;
    /**
     * Loaded once in the constructor and never replaced; it has no timeout callback, so only a
     * load or a failure ends its loading.
     */
    private final Ad connectingAd;
    private Ad disconnectedAd;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One ad: loading until it loads, fails or its timeout is reached first; then shown once.
     */
    public class Ad {
        /**
         * onLoaded and onTimeout may be null and are checked before use; every ad built here
         * supplies onFailed and onDismissed.
         */
        private final Runnable onLoaded, onFailed, onTimeout, onDismissed;
        /**
         * When true, the ad is shown as soon as it loads, unless its timeout fired first.
         */
        private final boolean showWhenLoaded;
        private boolean loaded = false, shown = false, timeoutReached = false;
        private ProgressDialog dialog;

        private Ad(boolean showWhenLoaded, Runnable onLoaded, Runnable onFailed, Runnable onTimeout, Runnable onDismissed) {
            this.showWhenLoaded = showWhenLoaded;
            this.onLoaded = onLoaded;
            this.onFailed = onFailed;
            this.onTimeout = onTimeout;
            this.onDismissed = onDismissed;
        }

        public boolean IsTimeoutReached() {
            return timeoutReached;
        }

        private boolean isReady() {
            // An ad that was shown is no longer ready, so the ready checks let it be shown at most
            // once.
            return loaded && !shown;
        }

        private void show() {
            // Marked shown before AdNetwork.show, so isReady is false from then on.
            shown = true;
            AdNetwork.show(vpnService.Context(), onDismissed);
        }
    }

    public AdHelper(Activity activity, VpnAdListener adListener) {
        instance = this;
        this.adListener = adListener;
        // Uses the constructor's activity because vpnService may not be set yet; the empty msg
        // means no progress dialog.
        connectingAd = load(activity, Configs.getInstance().getConnectingUnit(), "", false,
                new Ad(false, () -> this.adListener.OnConnectingAdLoaded(), () -> this.adListener.OnConnectingAdFailedToLoad(),
                        null, () -> this.adListener.OnConnectingAdDismissed()));
    }

    public boolean isConnectingAdLoaded() {
        return connectingAd.isReady();
    }

    public void showConnectingAd() {
        connectingAd.show();
    }

    public void loadConnectedAd(String msg) {
        load(vpnService.Context(), Configs.getInstance().getConnectedUnit(), msg, false,
                new Ad(true, null, () -> adListener.OnConnectedAdFailedToLoad(),
                        () -> adListener.OnConnectedAdTimeout(), () -> adListener.OnConnectedAdDismissed()));
    }

    public boolean isDisconnectAdExists() {
        // True when the config has a non-empty disconnected unit, whether or not ads are enabled.
        return !TextUtils.isEmpty(Configs.getInstance().getDisconnectedUnit());
    }

    public boolean isDisconnectAdReady() {
        // False until loadDisconnectedAd has been called.
        return disconnectedAd != null && disconnectedAd.isReady();
    }

    public void showDisconnectedAd() {
        // Precondition: loadDisconnectedAd has run, because disconnectedAd stays null until then.
        disconnectedAd.show();
    }

    public void loadDisconnectedAd(String msg, boolean showWhenLoaded) {
        // forDisconnecting true marks an ad-server hop made for this ad, which
        // isConnectedToAdServerForDisconnecting reads back later.
        disconnectedAd = load(vpnService.Context(), Configs.getInstance().getDisconnectedUnit(), msg, true,
                new Ad(showWhenLoaded, () -> adListener.OnDisonnectedAdLoaded(), () -> adListener.OnDisonnectedAdFailedToLoad(),
                        () -> adListener.OnDisconnectedAdTimeout(), () -> adListener.OnDisconnectedAdDismissed()));
    }

    public void loadRewardedAd(String msg) {
        load(vpnService.Context(), Configs.getInstance().getRewarded(), msg, false,
                new Ad(true, () -> adListener.OnRewardedAdLoaded(), () -> adListener.OnRewardedAdFailedToLoad(),
                        () -> adListener.OnRewardedAdTimeout(), () -> adListener.OnRewardedAdDismissed()));
    }

    private Ad load(Activity activity, String unit, String msg, boolean forDisconnecting, Ad ad) {
        current = ad;
        // With ads off or no unit, onFailed runs synchronously before load returns, with no dialog
        // and no timeout.
        if (!Configs.getInstance().isAdmobEnabled() || TextUtils.isEmpty(unit)) {
            ad.onFailed.run();
            return ad;
        }
        // Ads load through the ad server when the config names one and the tunnel may be started.
        if (Configs.getInstance().getAdServer() != null && VpnService.prepare(activity) == null && !MainApplication.isAdServer())
            MainApplication.connectToAdServer(forDisconnecting);
        // An empty msg shows no dialog, so the ad loads without visible progress.
        if (!TextUtils.isEmpty(msg)) {
            ad.dialog = JavaCodes.showProgressDialog(activity, msg);
            ad.dialog.show();
        }
        // The flag is set first so that a late load does not show the ad, although that ad is
        // still marked loaded and ready.
        Runnable timeout = () -> {
            ad.timeoutReached = true;
            finishLoading(ad);
            ad.onTimeout.run();
        };
        // Only ads with an onTimeout callback get a timer; with the default ad_timeout of 10000 ms
        // it fires 10 s after loading starts.
        if (ad.onTimeout != null)
            handler.postDelayed(timeout, Configs.getInstance().getAdTimeout());
        AdNetwork.load(unit, () -> {
            // Removing the pending timeout keeps the timeout path from running after a load or a
            // failure.
            handler.removeCallbacks(timeout);
            finishLoading(ad);
            // loaded is set before onLoaded runs, so a listener that checks isReady there sees
            // true.
            ad.loaded = true;
            if (ad.onLoaded != null)
                ad.onLoaded.run();
            if (ad.showWhenLoaded && !ad.timeoutReached)
                ad.show();
        }, () -> {
            handler.removeCallbacks(timeout);
            finishLoading(ad);
            ad.onFailed.run();
        });
        return ad;
    }

    private void finishLoading(Ad ad) {
        if (ad.dialog != null && ad.dialog.isShowing())
            ad.dialog.dismiss();
    }
}
