/*
 * The share counterpart of the rating prompt: showDialog counts under "share" with the config's
 * share interval through RateDialogHelper.askEvery. A Yes there, or a direct call to showShare,
 * sends the share text through the system chooser.
 */
package com.ixlatec.bullvpn.utils;

import android.app.Activity;
import android.content.Intent;

import com.ixlatec.bullvpn.Helper.Configs;
import com.ixlatec.bullvpn.R;

public class ShareDialogHelper {
    /**
     * Asks to share the app on every share_every-th call until accepted; returns whether it asked.
     */
    public static boolean showDialog(Activity activity) {
        return RateDialogHelper.askEvery(activity, "share", Configs.getInstance().getShareEvery(), R.string.share_question_start,
                R.string.share_question_end, () -> showShare(activity));
    }

    public static void showShare(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
        // Wrapping the intent in a chooser lets the user pick the target app each time, under the
        // share title.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }
}
