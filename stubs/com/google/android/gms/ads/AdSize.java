/*
 * Stand-in for the ad SDK's banner size, not the SDK itself: an ad service is not rebuilt here.
 */
package com.google.android.gms.ads;

public class AdSize {
    /**
     * The standard banner, 320 by 50 dp.
     */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
