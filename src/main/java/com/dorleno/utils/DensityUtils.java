/*
 * Converts dp values to pixels and gives the screen's pixel size, both read from the context's
 * current display metrics.
 */
package com.dorleno.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtils {

    public static float dpToPx(Context context, int dp) {
        // Density is 1.0 at 160 dpi, so 10 dp at density 3.0 gives 30.0 px, unrounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Screen size in pixels as "widthxheight", e.g. "1080x1920".
     */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
