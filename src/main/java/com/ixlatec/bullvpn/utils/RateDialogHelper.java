/*
 * Periodic prompts, kept in the "prompts" preferences. askEvery counts calls under a key and, on
 * every n-th call until a Yes is recorded, shows a QuestionDialog whose Yes stores the acceptance
 * and runs the action. showDialog applies this to rating with the config's rate interval, and
 * showRate opens the store page. ShareDialogHelper reuses askEvery under its own key.
 */
package com.ixlatec.bullvpn.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixlatec.bullvpn.Helper.Configs;
import com.ixlatec.bullvpn.R;
import com.ixlatec.bullvpn.ui.base.QuestionDialog;

public class RateDialogHelper {
    /**
     * Asks to rate the app on every rate_every-th call until accepted; returns whether it asked.
     */
    public static boolean showDialog(Activity activity) {
        return askEvery(activity, "rate", Configs.getInstance().getRateEvery(), R.string.rate_question_start,
                R.string.rate_question_end, () -> showRate(activity));
    }

    public static void showRate(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /**
     * Counts the calls under key; on every every-th one, until Yes was once answered, asks the
     * question, whose Yes runs onYes.
     */
    static boolean askEvery(Activity activity, String key, int every, int titleStart, int titleEnd, Runnable onYes) {
        SharedPreferences prefs = activity.getSharedPreferences("prompts", Activity.MODE_PRIVATE);
        // The counter is stored before any check, so calls are counted even when the prompt is off
        // or already accepted. Example: with every set to 3, the counts run 1, 2, 3, the third
        // call asks, and the sixth asks again.
        int count = prefs.getInt(key, 0) + 1;
        prefs.edit().putInt(key, count).apply();
        // An every of zero or less turns the prompt off, and testing it first also keeps the
        // modulo from dividing by zero.
        if (every <= 0 || count % every != 0 || prefs.getBoolean(key + "_accepted", false))
            return false;
        new QuestionDialog(activity, R.drawable.ic_question, activity.getString(titleStart), activity.getString(titleEnd), true) {
            @Override
            public void onPositiveButtonClick(Dialog dialog) {
                dialog.dismiss();
                // Only Yes records acceptance; No leaves the count running, so the question comes
                // back after another every calls.
                prefs.edit().putBoolean(key + "_accepted", true).apply();
                onYes.run();
            }

            @Override
            public void onNegativeButtonClick(Dialog dialog) {
                dialog.dismiss();
            }
        }.show();
        // True means a dialog is showing, not that the user agreed.
        return true;
    }
}
