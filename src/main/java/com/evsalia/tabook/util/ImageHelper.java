/*
 * Tints icon drawables in an enabled or disabled color and applies them to an ImageButton or
 * MenuItem, or returns them. The application context lives in a static field that onCreate sets,
 * and each setter resets it from its ctxt argument. The two convert methods read their colors
 * through that field, so it must be set before they are called directly.
 */
package com.evsalia.tabook.util;

import android.app.Application;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.widget.ImageButton;

import com.evsalia.tabook.R;

public class ImageHelper extends Application {

    /**
     * Shared by every method here and read by both converters when they look up a color.
     */
    private static Context mContext;

    /*************************************************************************************
     *
     *  Helper
     *
     *************************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setImageButtonEnabled(Context ctxt, boolean enabled, ImageButton item,
            int iconResId) {
        // Set before converting, because the converter reads its color through mContext; the
        // application context is stored rather than ctxt itself, since the static field outlives
        // this call.
        mContext = ctxt.getApplicationContext();
        Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
        Drawable icon = null;
        if (enabled) {
            icon = convertDrawableToColor(originalIcon);
        } else {
            icon = convertDrawableToGrayScale(originalIcon);
        }
        item.setImageDrawable(icon);
    }

    public static void setMenuItemEnabled(Context ctxt, boolean enabled, MenuItem item,
            int iconResId) {
        mContext = ctxt.getApplicationContext();
        Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
        Drawable icon = null;
        if (enabled) {
            icon = convertDrawableToColor(originalIcon);
        } else {
            icon = convertDrawableToGrayScale(originalIcon);
        }
        item.setIcon(icon);
    }

    /**
     * Same lookup and tint as the other overloads, but the caller gets the Drawable to place
     * wherever it needs.
     */
    public static Drawable setMenuItemEnabled(Context ctxt, boolean enabled, int iconResId) {
        mContext = ctxt.getApplicationContext();
        Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
        Drawable icon = null;
        if (enabled) {
            icon = convertDrawableToColor(originalIcon);
        } else {
            icon = convertDrawableToGrayScale(originalIcon);
        }
        return icon;
    }

    /**
     * Tints a Drawable with the disabled icon color
     * 
     * @param drawable source Drawable, may be null
     * @return the tinted Drawable, or null if drawable is null
     */
    public static Drawable convertDrawableToGrayScale(final Drawable drawable) {
        Drawable res = null;
        if (drawable == null) {
            return res;
        }

        // mutate gives this drawable its own state, so the color filter does not change other
        // drawables loaded from the same resource.
        res = drawable.mutate();
        // SRC_IN keeps the icon's alpha shape and replaces every visible pixel with the disabled
        // color.
        res.setColorFilter(
                mContext.getApplicationContext().getResources().getColor(
                        R.drawable.reader_bars_icon_disabled_color), PorterDuff.Mode.SRC_IN);

        return res;
    }

    /**
     * Tints a Drawable with the enabled icon color
     * 
     * @param drawable source Drawable, may be null
     * @return the tinted Drawable, or null if drawable is null
     */
    public static Drawable convertDrawableToColor(final Drawable drawable) {
        Drawable res = null;
        if (drawable == null) {
            return res;
        }

        // Mutated for the same reason as in the grayscale method, so tinting one icon leaves other
        // copies unchanged.
        res = drawable.mutate();
        res.setColorFilter(
                mContext.getApplicationContext().getResources().getColor(
                        R.drawable.reader_bars_icon_enabled_color), PorterDuff.Mode.SRC_IN);

        return res;
    }
}
