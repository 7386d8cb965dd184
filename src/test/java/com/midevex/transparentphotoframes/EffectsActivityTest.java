/*
 * Robolectric tests of the editor screen. Before each test, setUp fills the static
 * FrameAssets.backgroundBitmap and FramesActivity.selectedPosition and then builds a fresh
 * EffectsActivity. The tests check how the photo and the chosen frame are drawn and how the two
 * panels toggle. They also check that a tap in the frames list swaps the frame and shows a
 * snapshot, that a gallery pick replaces the photo, that saving writes and registers a JPEG, and
 * that back asks before closing.
 */
package com.midevex.transparentphotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.midevex.transparentphotoframes.app.FrameAssets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class EffectsActivityTest {
    private EffectsActivity activity;
    private int screenWidth;

    @Before
    public void setUp() {
        // The photo is 200 by 100 and not square, so the checks can see it rescaled to a
        // screen-wide square.
        FrameAssets.backgroundBitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        FrameAssets.backgroundBitmap.eraseColor(Color.GRAY);
        // Position 5 is the last of the six frames in FrameAssets, so the editor should open with
        // that frame.
        FramesActivity.selectedPosition = 5;
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views are laid out before each test.
        activity = Robolectric.buildActivity(EffectsActivity.class).setup().get();
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    }

    @Test
    public void opensThePhotoUnderTheTappedFrame() {
        ImageView photo = activity.findViewById(R.id.img);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // assertSame shows that the scaled bitmap is stored back into FrameAssets. For example,
        // the 200 by 100 input on a 480 pixel wide screen would become 480 by 480.
        assertSame(FrameAssets.backgroundBitmap, shown);
        assertEquals(screenWidth, shown.getWidth());
        assertEquals(screenWidth, shown.getHeight());
        // The photo and the frame are both drawn part transparent, with alphas of 150 and 140 out
        // of 255.
        assertEquals(150, photo.getImageAlpha());

        ImageView frame = activity.findViewById(R.id.img1);
        assertEquals(140, frame.getImageAlpha());
        // The pixel at (1,1) tells the frame drawables apart. This value belongs to the frame at
        // position 5.
        assertEquals(0xFF8E24AA, frameColour(frame));

        // Opening the editor is expected to create the app's folder on external storage as well as
        // the temporary effects folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)).isDirectory());
        assertTrue(activity.tempEffectsDir.isDirectory());
        assertEquals(5, ((ViewGroup) activity.belowLayout.getChildAt(0)).getChildCount());
    }

    @Test
    public void framesAndBackgroundsButtonsToggleTheirPanels() {
        View frames = activity.findViewById(R.id.framesrecylerLayout);
        View backgrounds = activity.findViewById(R.id.bgsrecylerLayout);

        // Each button opens its panel when closed and closes it when open, and opening the
        // backgrounds panel hides the frames panel. The double click at the end checks that a
        // second press closes the frames panel again.
        activity.framesToggleButton.performClick();
        assertEquals(View.VISIBLE, frames.getVisibility());
        activity.bgsToggleButton.performClick();
        assertEquals(View.VISIBLE, backgrounds.getVisibility());
        assertEquals(View.GONE, frames.getVisibility());
        activity.bgsToggleButton.performClick();
        assertEquals(View.GONE, backgrounds.getVisibility());
        activity.framesToggleButton.performClick();
        activity.framesToggleButton.performClick();
        assertEquals(View.GONE, frames.getVisibility());
    }

    @Test
    public void tapInTheFramesListSwapsTheFrameAndShowsTheSnapshot() {
        activity.framesToggleButton.performClick();
        // The main looper is idled so the newly shown list lays out its cells. tap needs cell 2 to
        // exist.
        shadowOf(Looper.getMainLooper()).idle();
        FramesActivityTest.tap(activity.framesRecyclerView, 2);

        // A tap should close the frames panel and show the tapped frame, here position 2 with its
        // own pixel colour.
        assertEquals(View.GONE, activity.findViewById(R.id.framesrecylerLayout).getVisibility());
        assertEquals(0xFFFDD835, frameColour((ImageView) activity.findViewById(R.id.img1)));
        // After the tap, the editor should save a screen-wide snapshot as TempImage.jpg in
        // tempEffectsDir and show it in the preview. The photo layout is then hidden with
        // INVISIBLE, not GONE.
        File snapshot = new File(activity.tempEffectsDir, "TempImage.jpg");
        assertEquals(screenWidth, BitmapFactory.decodeFile(snapshot.getPath()).getWidth());
        assertEquals(View.INVISIBLE, activity.photoLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.previewLayout.getVisibility());
        assertEquals(screenWidth, ((BitmapDrawable) activity.previewImage.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void galleryButtonPutsThePickUnderTheFrame() throws IOException {
        activity.galleryButton.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The editor's pick targets the internal media store, while the frames screen uses the
        // external one.
        assertEquals(MediaStore.Images.Media.INTERNAL_CONTENT_URI, pick.getData());

        Bitmap before = FrameAssets.backgroundBitmap;
        // A cancelled result must leave the current photo as it was.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertSame(before, FrameAssets.backgroundBitmap);

        // The preview is forced visible first, so the test can see a successful pick hide it
        // again.
        activity.previewLayout.setVisibility(View.VISIBLE);
        File picked = FramesActivityTest.writeImage(new File(Environment.getExternalStorageDirectory(), "new.png"), 60, 30, Bitmap.CompressFormat.PNG);
        activity.galleryButton.performClick();
        // The result data here is a file URI, and the screen must decode it as the new photo.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img)).getDrawable()).getBitmap();
        assertEquals(screenWidth, shown.getWidth());
        assertEquals(screenWidth, shown.getHeight());
        // The centre pixel has the colour writeImage paints, 0xFF1E90FF, so the new 60 by 30 image
        // has replaced the gray one. Like the first photo, it was rescaled to a screen-wide
        // square.
        assertEquals(0xFF1E90FF, shown.getPixel(screenWidth / 2, screenWidth / 2));
        assertSame(FrameAssets.backgroundBitmap, shown);
        assertEquals(View.VISIBLE, activity.photoLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.previewLayout.getVisibility());
    }

    @Test
    public void saveWritesTheCanvasAsJpegAndRegistersIt() {
        // Every button must have a real size, which proves a layout pass has run before the canvas
        // is captured.
        for (View button : new View[]{activity.bgsToggleButton, activity.framesToggleButton, activity.saveButton}) {
            assertTrue(button.getWidth() > 0 && button.getHeight() > 0);
        }
        activity.saveButton.performClick();

        File[] saved = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)).listFiles();
        assertEquals(1, saved.length);
        // The name must be Image- followed by six digits, an underscore, six more digits and .jpg.
        assertTrue(saved[0].getName().matches("Image-\\d{6}_\\d{6}\\.jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Decoding with inJustDecodeBounds reads only the header. That is enough to check the type
        // and that the saved size equals the canvas layout's size.
        BitmapFactory.decodeFile(saved[0].getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(activity.canvasLayout.getWidth(), bounds.outWidth);
        assertEquals(activity.canvasLayout.getHeight(), bounds.outHeight);
        assertEquals("Image saved successfully", ShadowToast.getTextOfLatestToast());

        ContentResolver resolver = activity.getContentResolver();
        // The save must also insert a row into the external images table, with the file's absolute
        // path in the DATA column.
        ContentValues row = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(resolver).getInsertStatements().get(0).getUri());
        assertEquals(saved[0].getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void backAsksBeforeClosing() {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to exit?", shadowOf(dialog).getMessage());
        // Dialog buttons dismiss through a posted message, so the looper is idled before the
        // dialog's state is checked. The negative button keeps the activity open, and the positive
        // one finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads pixel (1,1) of the shown frame. The drawable must be a BitmapDrawable, or the cast
     * throws ClassCastException.
     */
    private static int frameColour(ImageView frame) {
        return ((BitmapDrawable) frame.getDrawable()).getBitmap().getPixel(1, 1);
    }
}
