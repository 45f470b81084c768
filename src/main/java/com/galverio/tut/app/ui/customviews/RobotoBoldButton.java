/*
 * A Button that sends every setTypeface(Typeface, int) call for a plain, italic or bold style to
 * the fonts/roboto_bold.ttf asset, so those styles all render in one face.
 */
package com.galverio.tut.app.ui.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class RobotoBoldButton extends Button {

    public RobotoBoldButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RobotoBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RobotoBoldButton(Context context) {
        super(context);
    }

    /**
     * The tf argument is never read. NORMAL, ITALIC and BOLD each build a new Typeface from the
     * asset on every call. BOLD_ITALIC matches no branch, so the view keeps whatever face it
     * already had.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {

        if (style == Typeface.NORMAL) {
            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_bold.ttf"));
        } else if (style == Typeface.ITALIC) {
            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_bold.ttf"));
        } else if (style == Typeface.BOLD) {
            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/roboto_bold.ttf"));
        }
    }
}
