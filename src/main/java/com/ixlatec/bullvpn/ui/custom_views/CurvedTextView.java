/*
 * A text view whose drawing is replaced by its text laid along an arc path rebuilt on each draw,
 * using the view's own paint and current text colour.
 */
package com.ixlatec.bullvpn.ui.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Draws its text centred along a downward arc.
 */
public class CurvedTextView extends AppCompatTextView {
    private final Path arc = new Path();

    public CurvedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        // The path field is reused across draws, so without a reset each draw would add another
        // arc.
        arc.reset();
        // The oval runs from above the view to one text size above the bottom; starting at 180
        // degrees and sweeping -180 traces its lower half from left to right, so the centred text
        // sags toward the middle.
        arc.addArc(new RectF(0, -getHeight(), getWidth(), getHeight() - paint.getTextSize()), 180, -180);
        canvas.drawTextOnPath(getText().toString(), arc, 0, 0, paint);
    }
}
