/*
 * A TextView whose setTypeface(Typeface, int) override picks between two Light assets by style.
 * Italic gets fonts/roboto_light_italic.ttf, while plain and bold both get fonts/roboto_light.ttf.
 */
package com.galverio.tut.app.ui.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoLightTextView extends TextView {

    public RobotoLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RobotoLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RobotoLightTextView(Context context) {
        super(context);
    }

    /**
     * The passed tf is ignored, and a new Typeface is loaded from assets on each call. BOLD_ITALIC
     * matches none of the three branches, so it leaves the current face unchanged.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {

        if (style == Typeface.NORMAL) {
            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_light.ttf"));
        } else if (style == Typeface.ITALIC) {
            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_light_italic.ttf"));
        } else if (style == Typeface.BOLD) {
            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_light.ttf"));
        }

    }

}
