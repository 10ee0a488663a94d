/*
 * A text view with no behaviour of its own; only the inflation constructor exists, so it is
 * created from XML.
 */
package com.ixlatec.bullvpn.ui.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A drawer row; its text and icon come from the layout.
 */
public class DrawerItemView extends AppCompatTextView {
    public DrawerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
