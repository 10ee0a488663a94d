/*
 * Subclasses supply the button actions: the constructor wires the top button to
 * onPositiveButtonClick and the bottom button to onNegativeButtonClick, passing the dialog itself
 * so a handler can dismiss it. It reuses the same layout as ProgressDialog, with the icon and both
 * buttons turned on and the title trimmed the same way.
 */
package com.ixlatec.bullvpn.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.ixlatec.bullvpn.R;

/**
 * A question with an icon and Yes (top) / No (bottom) buttons.
 */
public abstract class QuestionDialog extends Dialog {
    /**
     * Protected, so subclasses can change the buttons' text or visibility after construction.
     */
    protected final Button btnTop, btnBottom;

    public QuestionDialog(Activity activity, @DrawableRes int icon, String titleStart, String titleEnd, boolean cancelable) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog);
        setCancelable(cancelable);
        ImageView imgIcon = findViewById(R.id.imgIcon);
        imgIcon.setImageResource(icon);
        imgIcon.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txtTitle)).setText((titleStart + " " + titleEnd).trim());
        btnTop = findViewById(R.id.btnTop);
        btnBottom = findViewById(R.id.btnBottom);
        btnTop.setText(R.string.yes);
        btnBottom.setText(R.string.no);
        btnTop.setVisibility(View.VISIBLE);
        btnBottom.setVisibility(View.VISIBLE);
        // Neither click closes the dialog by itself; each handler must call dismiss.
        btnTop.setOnClickListener(v -> onPositiveButtonClick(this));
        btnBottom.setOnClickListener(v -> onNegativeButtonClick(this));
    }

    public abstract void onPositiveButtonClick(Dialog dialog);

    public abstract void onNegativeButtonClick(Dialog dialog);
}
