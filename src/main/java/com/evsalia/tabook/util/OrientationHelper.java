package com.evsalia.tabook.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Logic to determine which orientation is being used on the device.
 */
public class OrientationHelper {

    public static Context mContext;

    public OrientationHelper(Context context) {
        mContext = context;
    }

    /**
     * Computes and returns the screen orientation from the system display metrics
     *
     * @param context - context, stored for later use
     * @return one of the following constants: Configuration.ORIENTATION_LANDSCAPE
     * Configuration.ORIENTATION_SQUARE Configuration.ORIENTATION_PORTRAIT
     */
    public static int getScreenOrientation(Context context) {
        mContext = context;
        int orientation;
        int width;
        int height;
        DisplayMetrics metrics;
        // Reads the system-wide display metrics, not those of the passed context, which is only
        // stored.
        metrics = Resources.getSystem().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // For example, 1080 by 1920 pixels gives portrait, 1920 by 1080 gives landscape, and equal
        // sides give square.
        if (width == height) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (width < height) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }
}
