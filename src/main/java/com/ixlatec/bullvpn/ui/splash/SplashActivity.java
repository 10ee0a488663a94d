/*
 * The launcher screen checks connectivity, then asks DataService to load, and reacts to its
 * DataServiceListener callbacks. On success it starts MainActivity and finishes itself. A failure
 * of either the server load or the default-server load shows the service-not-available message,
 * whose action restarts the app. Without network, a NoInternetDialog offers Exit, which finishes
 * the activity, or Retry, which runs the same check again.
 */
package com.ixlatec.bullvpn.ui.splash;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.ixlatec.bullvpn.Activity.BaseActivity;
import com.ixlatec.bullvpn.Activity.MainActivity;
import com.ixlatec.bullvpn.Application.DataService;
import com.ixlatec.bullvpn.Helper.InternetHelper;
import com.ixlatec.bullvpn.Helper.UIHelper;
import com.ixlatec.bullvpn.Interface.DataServiceListener;

/**
 * The launcher: loads the config and the servers, then opens the main screen.
 */
public class SplashActivity extends BaseActivity implements DataServiceListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadData();
    }

    /**
     * Retry runs this again, and each run checks the network again, so a connection that is still
     * missing shows a fresh dialog instead of loading.
     */
    private void loadData() {
        if (!InternetHelper.isNetworkAvailable(this)) {
            new NoInternetDialog(this) {
                @Override
                public void onTopButtonClick(Dialog dialog) {
                    dialog.dismiss();
                    finish();
                }

                @Override
                public void onBottomButtonClick(Dialog dialog) {
                    dialog.dismiss();
                    loadData();
                }
            }.show();
            // Returning here keeps DataService from starting until a Retry finds a network.
            return;
        }
        // This activity is both the context and the listener; the callbacks below are the only way
        // off the splash.
        new DataService(this, this).load(this);
    }

    @Override
    public void onGetDataFromServerFinished() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash, so Back from the main screen does not return to it.
        finish();
    }

    @Override
    public void onGetDataFromServerFailed(int errorCode) {
        UIHelper.showServiceNotAvailable(this, v -> UIHelper.RestartApp());
    }

    @Override
    public void onGetDataFromDefaultServerFailed(int errorCode) {
        // Both failure kinds end the same way; neither uses errorCode.
        onGetDataFromServerFailed(errorCode);
    }
}
