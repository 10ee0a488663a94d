/*
 * Fills the shared dialog layout with a visible progress bar, a title joined from two parts, and a
 * text; trimming means an empty titleEnd leaves no trailing space.
 */
package com.ixlatec.bullvpn.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixlatec.bullvpn.R;

/**
 * A spinning progress bar under a title and a text.
 */
public class ProgressDialog extends Dialog {
    public ProgressDialog(Activity activity, String titleStart, String titleEnd, String text, boolean cancelable) {
        super(activity);
        // Must come before setContentView, because window features cannot be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog);
        setCancelable(cancelable);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txtTitle)).setText((titleStart + " " + titleEnd).trim());
        ((TextView) findViewById(R.id.txtText)).setText(text);
    }
}
