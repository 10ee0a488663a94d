/*
 * Builds a progress dialog with empty end-title and text parts, so ProgressDialog's trim reduces
 * the title to exactly the given string.
 */
package com.ixlatec.bullvpn.Application;

import android.app.Activity;

import com.ixlatec.bullvpn.ui.base.ProgressDialog;

public class JavaCodes {
    /**
     * A not-cancelable progress dialog with the given title; the caller shows it.
     */
    public static ProgressDialog showProgressDialog(Activity activity, String title) {
        return new ProgressDialog(activity, title, "", "", false);
    }
}
