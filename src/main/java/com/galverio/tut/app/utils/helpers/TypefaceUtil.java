/*
 * Sets Roboto typefaces from the app's assets on text views, either on one TextView at a time by
 * asset path or by pushing one already loaded Typeface to every TextView inside a view tree.
 */
package com.galverio.tut.app.utils.helpers;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceUtil {

    public static final String ROBOTO_LIGHT = "fonts/roboto_light.ttf";
    public static final String ROBOTO_LIGHT_ITALIC = "fonts/roboto_light_italic.ttf";
    public static final String ROBOTO_ITALIC = "fonts/roboto_italic.ttf";
    public static final String ROBOTO_BOLD = "fonts/roboto_bold.ttf";
    public static final String ROBOTO_REGULAR = "fonts/roboto_regular.ttf";
    public static final String ROBOTO_THIN = "fonts/roboto_thin.ttf";
    public static final String ROBOTO_THIN_ITALIC = "fonts/roboto_thin_italic.ttf";

    public static void applyRobotoLight(Context cx, TextView view) {
        applyFont(cx, view, ROBOTO_LIGHT);
    }

    public static void applyRobotoThin(Context cx, TextView view) {
        applyFont(cx, view, ROBOTO_THIN);
    }

    public static void applyRobotoRegular(Context cx, TextView view) {
        applyFont(cx, view, ROBOTO_REGULAR);
    }

    /**
     * Loads the font with Typeface.createFromAsset on every call, so each call builds a new
     * Typeface. The path must name a file under the assets folder.
     */
    public static void applyFont(Context context, TextView textView, String pathFont) {
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), pathFont);
        textView.setTypeface(myTypeface);
    }

    /**
     * Walks the tree depth first. Child ViewGroups are recursed into but are not styled
     * themselves, and only TextView leaves get the font, which includes subclasses such as Button
     * and EditText.
     */
    public static void setTypeFace(Typeface font, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup)
                setTypeFace(font, (ViewGroup) v);
            else if (v instanceof TextView) {
                TextView tv  = (TextView) v;
                tv.setTypeface(font);
                // OR-ing keeps the view's existing paint flags and adds subpixel text positioning.
                tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            }
        }
    }
}
