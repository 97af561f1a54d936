/*
 * Loads an image URL into an ImageView with Glide, rounding its corners with the radius and margin
 * held in the two static fields.
 */
package com.belratro.myjukeboxV2;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoader 
{
    /**
     * These values are shared by every call, so changing them affects all later loads.
     */
    static int cornerRadius = 10;
    static int cornerMargin = 0;

    public static void loadImage(Context context, ImageView target, String url)
    {
        Glide
            .with(context)
            .load(url)
            .bitmapTransform(new RoundedCornersTransformation(
            		context, cornerRadius, cornerMargin))
            .into(target);
    }
}
