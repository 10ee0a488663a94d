/*
 * One process-wide instance holds the JSON object that DataService stores after a successful
 * fetch; until then the object is empty and every getter returns its default. The getters read the
 * current object on each call, so new values take effect as soon as setConfig runs.
 */
package com.ixlatec.bullvpn.Helper;

import org.json.JSONObject;

/**
 * The "config" object of the API; each getter reads its key, with a default when it is absent.
 */
public class Configs {
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final Configs instance = new Configs();
    private JSONObject config = new JSONObject();

    public static Configs getInstance() {
        return instance;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public String getPrivacyUrl() {
        return config.optString("privacy_url", "");
    }

    public String getCheckNetworkUrl() {
        return config.optString("check_network_url", "");
    }

    public boolean getShouldVerifyConnection() {
        // Verification is on unless the config turns it off.
        return config.optBoolean("verify_connection", true);
    }

    public int getCheckTrafficTimeout() {
        // In ms; each traffic check uses it as both its connect timeout and its read timeout.
        return config.optInt("check_traffic_timeout", 3000);
    }

    public int getCheckTrafficRetryCount() {
        // The number of check attempts; VpnServiceImpl makes at least one, even for 0.
        return config.optInt("check_traffic_retry_count", 2);
    }

    public boolean isDisconnectCheckerEnabled() {
        return config.optBoolean("disconnect_checker", false);
    }

    public int getDisconnectInterval() {
        // In seconds; VpnServiceImpl multiplies it by 1000.
        return config.optInt("disconnect_interval", 10);
    }

    public boolean isForceDisconnectEnabled() {
        return config.optBoolean("force_disconnect", false);
    }

    public int getForceDisconnectInterval() {
        // In seconds; the default 3600 is one hour.
        return config.optInt("force_disconnect_interval", 3600);
    }

    public boolean isAdmobEnabled() {
        return config.optBoolean("admob", false);
    }

    public String getConnectedUnit() {
        return config.optString("connected_unit", "");
    }

    /**
     * Null when no rewarded ad is to be shown: ads off, or no unit.
     */
    public String getRewarded() {
        String unit = config.optString("rewarded_unit", "");
        return isAdmobEnabled() && !unit.isEmpty() ? unit : null;
    }

    public String getDisconnectedUnit() {
        return config.optString("disconnected_unit", "");
    }

    public String getConnectingUnit() {
        return config.optString("connecting_unit", "");
    }

    /**
     * In ms.
     */
    public int getAdTimeout() {
        return config.optInt("ad_timeout", 10000);
    }

    public String getAdServer() {
        // Returns null, not an empty string, when the key is absent; AdHelper tests for null to
        // decide on the ad-server hop.
        return config.optString("ad_server", null);
    }

    public int getUpdateVersion() {
        // 0 when absent.
        return config.optInt("update_version", 0);
    }

    public String getUpdateUrl() {
        return config.optString("update_url", "");
    }

    public int getRateEvery() {
        return config.optInt("rate_every", 0);
    }

    public int getShareEvery() {
        return config.optInt("share_every", 0);
    }
}
