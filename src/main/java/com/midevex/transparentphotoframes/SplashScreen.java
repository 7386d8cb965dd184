/*
 * Converts dp to whole pixels with the system display density, rounded.
 */
package com.midevex.transparentphotoframes;

import android.content.res.Resources;

public class SplashScreen {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
