/*
 * Stand-in for the ad network's SDK (ad services are not rebuilt here): a load with a non-empty
 * unit succeeds on the next main-loop pass and an empty one fails; showing an ad is a plain dialog
 * reading "Ad" whose Close button reports the ad closed.
 */
package ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class AdNetwork {
    public static void load(String unit, Runnable onLoaded, Runnable onFailed) {
        new Handler(Looper.getMainLooper()).post(TextUtils.isEmpty(unit) ? onFailed : onLoaded);
    }

    public static void show(Activity activity, Runnable onClosed) {
        new AlertDialog.Builder(activity)
                .setMessage("Ad")
                .setCancelable(false)
                .setPositiveButton("Close", (dialog, which) -> onClosed.run())
                .show();
    }
}
