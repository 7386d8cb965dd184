/*
 * Robolectric tests of the frames screen: app launch, a banner that appears only when online, the
 * dialog a frame tap opens, and taking a photo from the gallery or the camera. A successful pick
 * is expected to scale the photo to screen width while keeping its aspect ratio. It should then
 * store the result in FrameAssets.backgroundBitmap, write a JPEG frame.jpg in the app's folder and
 * start EffectsActivity. setUp clears the static bitmap so that a failed pick cannot be confused
 * with an earlier one. EffectsActivityTest reuses the static helpers tap, writeImage and
 * assertJpeg.
 */
package com.midevex.transparentphotoframes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.midevex.transparentphotoframes.app.FrameAssets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FramesActivityTest {
    private FramesActivity activity;

    @Before
    public void setUp() {
        FrameAssets.backgroundBitmap = null;
        activity = Robolectric.buildActivity(FramesActivity.class).setup().get();
    }

    @Test
    public void launcherOpensTheFramesGrid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is looked up from the package's launch intent instead of being named, so
        // the test follows whatever activity the manifest marks for launch.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity launched = Robolectric.buildActivity(launcher, launch).setup().get();

        RecyclerView grid = launched.findViewById(R.id.recycler_view_frames);
        assertEquals(FrameAssets.frameResIds.length, grid.getAdapter().getItemCount());
        ImageView firstFrame = grid.getChildAt(0).findViewById(R.id.image_frames);
        // The first cell's drawable may arrive late. The loop idles the looper and sleeps 10 ms,
        // up to 200 times (about two seconds), until the drawable is set.
        for (int i = 0; i < 200 && firstFrame.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(firstFrame.getDrawable());

        Toolbar toolbar = launched.findViewById(R.id.toolbar);
        // The toolbar's first child is clicked as its navigation button, and that click must
        // finish the activity.
        toolbar.getChildAt(0).performClick();
        assertTrue(launched.isFinishing());
    }

    @Test
    public void bannerIsRequestedOnlyWithAConnection() {
        AdView ad = (AdView) ((FrameLayout) activity.findViewById(R.id.banner)).getChildAt(0);
        // The banner must carry the unit id from the Banner_Ad_id string resource.
        assertEquals(activity.getString(R.string.Banner_Ad_id), ad.getAdUnitId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bannerlinear).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectionDetector reports false. A newly built activity must
        // then add no AdView and set the banner container to GONE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        FramesActivity offline = Robolectric.buildActivity(FramesActivity.class).setup().get();
        assertEquals(0, ((FrameLayout) offline.findViewById(R.id.banner)).getChildCount());
        assertEquals(View.GONE, offline.findViewById(R.id.bannerlinear).getVisibility());
    }

    @Test
    public void tapOnAFrameOpensTheSourceDialog() {
        AlertDialog dialog = openDialog(3);
        assertEquals(3, FramesActivity.selectedPosition);
        assertTrue(dialog.isShowing());
        // The dialog width is the screen width divided by 1.2 and truncated, so 480 pixels gives
        // 400. A touch outside the dialog must not close it.
        assertEquals((int) (activity.getResources().getDisplayMetrics().widthPixels / 1.2), dialog.getWindow().getAttributes().width);
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        // Only the cancel view closes the dialog.
        dialog.findViewById(R.id.cancelimagegall).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void galleryPickIsScaledCopiedAndOpensTheEditor() throws IOException {
        Intent pick = pickFromGallery();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // The source image is 400 by 200, so the expected bitmap is screen width by half of screen
        // width.
        final File photo = writeImage(new File(Environment.getExternalStorageDirectory(), "pick.png"), 400, 200, Bitmap.CompressFormat.PNG);
        byte[] original = Files.readAllBytes(photo.toPath());
        // A content URI whose fake cursor gives the file path in the DATA column, which is how the
        // screen turns a media store pick into a file.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                // Any other column name gives -1, the usual Cursor result for a missing column.
                return MediaStore.Images.ImageColumns.DATA.equals(column) ? 0 : -1;
            }

            @Override
            public String getString(int column) {
                return column == 0 ? photo.getPath() : null;
            }

            @Override
            public void close() {
            }
        });
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth, FrameAssets.backgroundBitmap.getWidth());
        assertEquals(screenWidth / 2, FrameAssets.backgroundBitmap.getHeight());
        // The picked file must stay byte for byte unchanged, because the JPEG is written to
        // frame.jpg and not over the source.
        assertArrayEquals(original, Files.readAllBytes(photo.toPath()));
        assertJpeg(frameFile());
        assertEquals(EffectsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryPickWithoutCursorUsesTheUriPathAndFailuresStayOnTheGrid() throws IOException {
        File external = Environment.getExternalStorageDirectory();
        ShadowActivity shadow = shadowOf(activity);

        // A cancelled result, and then a file URI to text that will not decode as an image, must
        // both keep the grid open with no bitmap set and no editor started.
        shadow.receiveResult(pickFromGallery(), Activity.RESULT_CANCELED, null);
        File text = new File(external, "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("no image".getBytes());
        }
        shadow.receiveResult(pickFromGallery(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertNull(shadow.getNextStartedActivity());
        assertNull(FrameAssets.backgroundBitmap);

        // With a file URI and no cursor set for it, the image is read from the URI's own path.
        File photo = writeImage(new File(external, "photo.png"), 200, 100, Bitmap.CompressFormat.PNG);
        shadow.receiveResult(pickFromGallery(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, FrameAssets.backgroundBitmap.getWidth());
        assertJpeg(frameFile());
        assertNotNull(shadow.getNextStartedActivity());
    }

    @Test
    public void cameraWritesToTheProviderFileAndItsPhotoOpensTheEditor() throws IOException {
        openDialog(0).findViewById(R.id.OpenCamera).performClick();
        // No camera activity is registered yet, so the click must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A camera activity is registered with an IMAGE_CAPTURE filter in the DEFAULT category,
        // which implicit intents need in order to resolve.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);
        openDialog(0).findViewById(R.id.OpenCamera).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The camera must be told to write frame.jpg in the app's folder through a content URI
        // under the app's own provider authority, not through a file URI.
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.midevex.transparentphotoframes.provider", output.getAuthority());
        assertTrue(output.getPath().endsWith("/" + activity.getString(R.string.app_name) + "/frame.jpg"));

        // The test plays the camera's part by writing a 400 by 100 JPEG to frame.jpg. The result
        // carries null data, so the activity must read that file itself.
        writeImage(frameFile(), 400, 100, Bitmap.CompressFormat.JPEG);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        // A 400 by 100 image scaled to screen width has a height of a quarter of that width, so
        // 480 wide gives 120.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 4, FrameAssets.backgroundBitmap.getHeight());
        assertEquals(EffectsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Taps the frame at position and returns the dialog the tap opened.
     */
    private AlertDialog openDialog(int position) {
        tap((RecyclerView) activity.findViewById(R.id.recycler_view_frames), position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private File frameFile() {
        return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/frame.jpg");
    }

    /**
     * Taps frame 0, picks the gallery in the dialog and returns the intent that was started.
     * receiveResult needs that intent to match its reply.
     */
    private Intent pickFromGallery() {
        openDialog(0).findViewById(R.id.OpenGallery).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Sends a down and an up 50 ms apart at the centre of the cell, which counts as a single tap
     * for ItemClickListener's GestureDetector. It then idles the looper so posted work runs. The
     * cell must already be laid out, or findViewByPosition returns null and the tap throws.
     */
    static void tap(RecyclerView list, int position) {
        View cell = list.getLayoutManager().findViewByPosition(position);
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the parent folders, then writes a solid image of colour rgb(30, 144, 255), which is
     * 0xFF1E90FF, at the given size and format with quality 100. It returns the same file.
     */
    static File writeImage(File file, int width, int height, Bitmap.CompressFormat format) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(30, 144, 255));
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(format, 100, out);
        }
        return file;
    }

    /**
     * Checks only the first two bytes, 0xFF then 0xD8, the marker that opens every JPEG stream.
     */
    static void assertJpeg(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }
}
