/*
 * An image view that is clickable from construction and drops to half opacity while pressed,
 * returning to full opacity when released.
 */
package com.ixlatec.bullvpn.ui.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A clickable image that dims while pressed.
 */
public class ClickableImageView extends AppCompatImageView {
    public ClickableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Runs on every press change, so any alpha set elsewhere is overwritten on the next press.
        setAlpha(pressed ? 0.5f : 1f);
    }
}
