package com.midevex.transparentphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.midevex.transparentphotoframes.app.FrameAssets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FramesActivityTest {

    @Test
    public void launcherOpensTheFramesGrid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        RecyclerView grid = activity.findViewById(R.id.recycler_view_frames);
        assertEquals(FrameAssets.frameResIds.length, grid.getAdapter().getItemCount());
        ImageView firstFrame = grid.getChildAt(0).findViewById(R.id.image_frames);
        for (int i = 0; i < 200 && firstFrame.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(firstFrame.getDrawable());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }
}
