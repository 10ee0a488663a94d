/*
 * An update prompt driven by remote config: isUpdateAvailable compares the config's update version
 * with the installed versionCode, and checkForUpdate shows a question whose Yes opens the config's
 * update URL. checkForUpdate does not test availability itself, so the comparison has to be made
 * first if the dialog should appear only when an update exists.
 */
package com.ixlatec.bullvpn.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixlatec.bullvpn.Application.MainApplication;
import com.ixlatec.bullvpn.Helper.Configs;
import com.ixlatec.bullvpn.R;
import com.ixlatec.bullvpn.ui.base.QuestionDialog;

public class UpdateHelper {
    /**
     * Whether the config's update_version is above the app's versionCode.
     */
    public static boolean isUpdateAvailable() {
        try {
            // The comparison is strictly greater, so a config version equal to the installed one
            // means no update. Example: config 12 against versionCode 11 gives true.
            return Configs.getInstance().getUpdateVersion() > MainApplication.instance.getPackageManager()
                    .getPackageInfo(MainApplication.instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is treated as no update instead of being thrown.
            return false;
        }
    }

    /**
     * Asks to update; Yes opens the config's update_url.
     */
    public static void checkForUpdate(Activity activity) {
        new QuestionDialog(activity, R.drawable.ic_question, activity.getString(R.string.update_question_start),
                activity.getString(R.string.update_question_end), true) {
            @Override
            public void onPositiveButtonClick(Dialog dialog) {
                dialog.dismiss();
                // The URL is read when Yes is tapped, so a config change made while the dialog is
                // open is used.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Configs.getInstance().getUpdateUrl())));
            }

            @Override
            public void onNegativeButtonClick(Dialog dialog) {
                dialog.dismiss();
            }
        }.show();
    }
}
