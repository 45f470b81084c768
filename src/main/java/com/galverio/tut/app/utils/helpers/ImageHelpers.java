/*
 * Provides a static image-display method whose body is empty and does nothing.
 */
package com.galverio.tut.app.utils.helpers;

import android.content.Context;
import android.widget.ImageView;

public class ImageHelpers {

    public static void showImage(ImageView imageView, String nameImage, Context context) {
    }
}
