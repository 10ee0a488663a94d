/*
 * Static UI helpers: a yes/no dialog for an unavailable service, and a restart through the splash
 * screen. RestartApp needs MainApplication.onCreate to have run, because it starts the intent from
 * the stored application instance.
 */
package com.ixlatec.bullvpn.Helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.ixlatec.bullvpn.Application.MainApplication;
import com.ixlatec.bullvpn.R;
import com.ixlatec.bullvpn.ui.base.QuestionDialog;
import com.ixlatec.bullvpn.ui.splash.SplashActivity;

public class UIHelper {
    public static boolean connected = false;
    public static boolean canceled = false;
    /**
     * Called by the main screen, whose activity nothing here keeps: RestartApp starts from the
     * application, which outlives it.
     */
    public static void initialize(Activity activity) {
    }

    /**
     * A question whose Yes runs the listener.
     */
    public static void showServiceNotAvailable(Activity activity, View.OnClickListener onClickListener) {
        // The icon and both title strings come from resources; false makes the dialog not
        // cancelable, so it closes only through a button.
        new QuestionDialog(activity, R.drawable.ic_no_internet, activity.getString(R.string.service_not_available_start),
                activity.getString(R.string.service_not_available_end), false) {
            @Override
            public void onPositiveButtonClick(Dialog dialog) {
                dialog.dismiss();
                // The listener receives null as its view, so it must not rely on that argument.
                onClickListener.onClick(null);
            }

            @Override
            public void onNegativeButtonClick(Dialog dialog) {
                dialog.dismiss();
            }
        }.show();
    }

    /**
     * Starts the splash in a new, cleared task.
     */
    public static void RestartApp() {
        Intent intent = new Intent(MainApplication.instance, SplashActivity.class);
        // NEW_TASK is required when starting from an application context, and CLEAR_TASK finishes
        // the activities already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MainApplication.instance.startActivity(intent);
    }
}
