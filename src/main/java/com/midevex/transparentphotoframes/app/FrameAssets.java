package com.midevex.transparentphotoframes.app;

import android.graphics.Bitmap;

import com.midevex.transparentphotoframes.R;

/**
 * What the frames screen hands to the editor.
 */
public class FrameAssets {
    /**
     * The picked photo: FramesActivity sets it, EffectsActivity shows it under the frame.
     */
    public static Bitmap backgroundBitmap;

    public static int[] frameResources = {R.drawable.frame1, R.drawable.frame2, R.drawable.frame3,
            R.drawable.frame4, R.drawable.frame5, R.drawable.frame6};

    /**
     * The grid of the frames screen shows the frames themselves, in the same order.
     */
    public static int[] frameResIds = frameResources;
}
