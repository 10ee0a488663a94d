/*
 * An instance helper for a fade-in: it resets alpha to zero, shows the view, then animates it to
 * full opacity.
 */
package com.ixlatec.bullvpn.utils;

import android.view.View;

public class AnimationsHelper {
    /**
     * Shows the view, fading it in over ms.
     */
    public void fadeVisible(View view, int ms) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(ms);
    }
}
