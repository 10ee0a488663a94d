/*
 * An abstract dialog for the no-network case: the base QuestionDialog's positive and negative
 * callbacks are routed to onTopButtonClick and onBottomButtonClick, labelled Exit and Retry, and
 * the subclass supplies both actions.
 */
package com.ixlatec.bullvpn.ui.splash;

import android.app.Activity;
import android.app.Dialog;

import com.ixlatec.bullvpn.R;
import com.ixlatec.bullvpn.ui.base.QuestionDialog;

/**
 * No network: Exit (top) or Retry (bottom).
 */
public abstract class NoInternetDialog extends QuestionDialog {
    public NoInternetDialog(Activity activity) {
        super(activity, R.drawable.ic_no_internet, activity.getString(R.string.no_internet_start),
                activity.getString(R.string.no_internet_end), false);
        btnTop.setText(R.string.exit);
        btnBottom.setText(R.string.retry);
    }

    /**
     * Nothing here dismisses the dialog, so the implementation has to dismiss it itself.
     */
    public abstract void onTopButtonClick(Dialog dialog);

    public abstract void onBottomButtonClick(Dialog dialog);

    @Override
    public void onPositiveButtonClick(Dialog dialog) {
        onTopButtonClick(dialog);
    }

    @Override
    public void onNegativeButtonClick(Dialog dialog) {
        onBottomButtonClick(dialog);
    }
}
