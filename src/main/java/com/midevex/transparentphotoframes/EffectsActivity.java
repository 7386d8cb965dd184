/*
 * An Android activity that shows a square photo under a semi-transparent frame and saves the
 * combined picture as a JPEG on external storage. Before this screen opens,
 * FrameAssets.backgroundBitmap must already hold a bitmap, and FramesActivity.selectedPosition
 * chooses the first frame. onCreate reads the screen size, creates the storage folders, wires the
 * views and builds a five-button bar in code. Picking a frame from the horizontal list renders
 * photoLayout to a temp file and shows that flattened copy in previewLayout. Picking a gallery
 * photo swaps the background and brings back the live photoLayout. save() snapshots canvasLayout,
 * writes it to the app folder and registers the file with MediaStore.
 */
package com.midevex.transparentphotoframes;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.midevex.transparentphotoframes.app.ConnectionDetector;
import com.midevex.transparentphotoframes.app.FrameAssets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Silences lint's API-level warnings for the whole class. The only explicit version check is the
 * dialog theme choice in onBackPressed.
 */
@SuppressLint("NewApi")
public class EffectsActivity extends AppCompatActivity {

    /**
     * Copied from FramesActivity.selectedPosition in onCreate and used as an index into
     * FrameAssets.frameResources, so it must be a valid index into that array.
     */
    static int frameIndex;

    public static Boolean isSaving = false;

    public static int imageCount;

    ImageView bgsToggleButton, framesToggleButton, saveButton, infoButton,
            galleryButton;

    LinearLayout saveButtonLayout, infoButtonLayout, galleryButtonLayout;

    Bitmap composedBitmap;
    String fileName;
    File appDirectory;
    File savedFile;
    /**
     * Static and assigned in onCreate to a millisecond-stamped file inside the directory named by
     * R.string.hello_world. This class only assigns it.
     */
    public static File outputPhotoFile;
    FileOutputStream savedStream;

    ConnectionDetector connectionDetector;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Static values filled from the display metrics at the start of onCreate. The width is used
     * for both sides of the square background, and the bottom bar is one tenth of the height.
     */
    public static int screenWidth, screenHeight;
    final Context activityContext = this;

    ImageView backgroundImage, frameOverlay, previewImage;
    RecyclerView framesRecyclerView;

    RelativeLayout canvasLayout, photoLayout, previewLayout;
    private RelativeLayout framesRecyclerLayout, bgsRecyclerLayout;
    Bitmap selectedFrameBitmap;
    /**
     * tempEffectsDir lives under Android/data/<package>/TempEffects and holds TempImage.jpg, which
     * every frame pick overwrites. effectsDir is only created here.
     */
    File tempEffectsDir, tempImageFile, effectsDir;
    int defaultSize = 30;
    int pickerMode = 0;
    LinearLayout belowLayout, bgsToggleLayout, framesToggleLayout;
    String prefsName = "DemoApps";
    int iconSize = 20;
    boolean isOnline;
    boolean isFrameChanged = false;
    boolean isBackgroundChanged = false;


    /**
     * Adds a row to MediaStore's external images table that points at an existing file through the
     * DATA column, with the current time as DATE_TAKEN and a JPEG MIME type. No image bytes pass
     * through here, so the file must already be written at filePath; save() calls this only after
     * closing its stream.
     */
    public static void addImageToGallery(final String filePath,
                                         final Context context) {

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, filePath);

        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values);
    }

    protected void disableall() {

        for (int n = 0; n < canvasLayout.getChildCount(); n++) {


        }
    }

    /**
     * Replaces the default back action with a confirmation dialog. "Yes" finishes the activity and
     * "No" only dismisses the dialog. On Lollipop and later the Material alert theme is applied
     * explicitly.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(
                    EffectsActivity.this,
                    android.R.style.Theme_Material_Dialog_Alert);
        } else
            alertDialogBuilder = new AlertDialog.Builder(
                    EffectsActivity.this);

        alertDialogBuilder
                .setMessage("Do you want to exit?")
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                EffectsActivity.this.finish();

                            }
                        })

                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Touching outside the dialog no longer dismisses it, so the user has to answer one of the
        // buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery button's pick becomes the photo under the frame, as square as in onCreate,
        // and the photo layer shows again in place of any preview.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                // The picker returns a content URI in data. Any failure is caught below and the
                // current background is kept: this covers a null intent, a stream that won't open,
                // or decodeStream returning null, which makes createScaledBitmap throw.
                InputStream pickedStream = getContentResolver().openInputStream(data.getData());
                Bitmap picked = BitmapFactory.decodeStream(pickedStream);
                pickedStream.close();
                // Scaled to screenWidth on both sides regardless of the picked photo's shape. On a
                // 1080-pixel-wide screen a 4000x3000 photo becomes 1080x1080, so its proportions
                // are not preserved. The shared static is replaced too, so later readers of
                // FrameAssets see the new photo.
                FrameAssets.backgroundBitmap = Bitmap.createScaledBitmap(picked, screenWidth, screenWidth, false);
                backgroundImage.setImageBitmap(FrameAssets.backgroundBitmap);
                photoLayout.setVisibility(View.VISIBLE);
                // Hides any flattened preview left from an earlier frame pick, which would
                // otherwise cover the new photo.
                previewLayout.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.effects);

        // The metrics are read first because the background scale and every bar size below are
        // derived from them.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        connectionDetector = new ConnectionDetector(getApplicationContext());
        // The connection state is read once, at creation.
        isOnline = connectionDetector.isConnectingToInternet();

        File outputPhotoDirectory = new File(Environment
                .getExternalStorageDirectory()
                + File.separator
                + getString(R.string.hello_world) + File.separator);

        if (outputPhotoDirectory.exists())
            outputPhotoDirectory.delete();

        outputPhotoDirectory.mkdirs();

        String directoryPath = Environment.getExternalStorageDirectory()
                .toString()
                + File.separator
                + getString(R.string.app_name);

        appDirectory = new File(directoryPath);

        // save() writes into this folder, so it is created here if it is not already a directory.
        if (!appDirectory.isDirectory())
            appDirectory.mkdirs();

        // The name is the current time in milliseconds followed directly by the fixed suffix, with
        // no separator.
        outputPhotoFile = new File(outputPhotoDirectory, String
                .valueOf(System.currentTimeMillis())
                + "transperent_photo_frames.jpg");

        effectsDir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/TransparentPhotoEffects");

        String thePackageName = getPackageName();

        tempEffectsDir = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + "/Android/data/"
                + thePackageName
                + "/TempEffects");

        if (!tempEffectsDir.exists())
            tempEffectsDir.mkdirs();
        if (!effectsDir.exists())
            effectsDir.mkdirs();

        // save() snapshots this view, so whichever of the photo or preview layers is visible at
        // that moment is what gets written.
        canvasLayout = findViewById(R.id.relative);

        photoLayout = findViewById(R.id.rel);
        // photoLayout (live background plus frame) and previewLayout (flattened image) take turns.
        // One is visible while the other is hidden.
        photoLayout.setVisibility(View.VISIBLE);

        previewLayout = findViewById(R.id.rel2);
        previewLayout.setVisibility(View.INVISIBLE);

        backgroundImage = findViewById(R.id.img);
        frameOverlay = findViewById(R.id.img1);
        previewImage = findViewById(R.id.img2);

        // Throws if the previous screen left FrameAssets.backgroundBitmap null. The result
        // replaces the shared static with a screenWidth by screenWidth copy.
        FrameAssets.backgroundBitmap = Bitmap.createScaledBitmap(FrameAssets.backgroundBitmap, screenWidth, screenWidth, false);

        backgroundImage.setImageBitmap(FrameAssets.backgroundBitmap);
        // ImageView alpha runs from 0 to 255. At 150 and 140, both layers are a little over half
        // opaque, so they blend into each other.
        backgroundImage.setAlpha(150);
        frameOverlay.setAlpha(140);

        frameIndex = FramesActivity.selectedPosition;

        frameOverlay.setImageResource(FrameAssets.frameResources[frameIndex]);

        canvasLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        framesRecyclerLayout = findViewById(R.id.framesrecylerLayout);
        framesRecyclerView = findViewById(R.id.framesRecyclerView);
        framesRecyclerView.setHasFixedSize(true);
        // A staggered grid with a span count of 1 and horizontal orientation gives a single
        // scrolling row of frames.
        framesRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));

        FrameAdapter2 adapter = new FrameAdapter2(EffectsActivity.this, FrameAssets.frameResources);

        framesRecyclerView.setAdapter(adapter);
        // ItemClickListener reports taps with the adapter position, which indexes the same
        // frameResources array that the adapter was built from.
        framesRecyclerView.addOnItemTouchListener(new ItemClickListener(this, framesRecyclerView, new ItemClickListener.OnItemClickListener() {
            @Override
            public void onClick(View v, int position) {
                pickerMode = 1;
                // The list closes as soon as a frame is chosen.
                framesRecyclerLayout.setVisibility(View.GONE);

                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes a subsampled, smaller version of the frame resource to keep the bitmap's
                // memory use down.
                options.inSampleSize = 5;

                selectedFrameBitmap = BitmapFactory.decodeResource(
                        getResources(),
                        FrameAssets.frameResources[position],
                        options);

                frameOverlay.setImageBitmap(selectedFrameBitmap);
                frameOverlay.setVisibility(View.VISIBLE);
                photoLayout.getRootView();
                // The overlay is set before the cache is enabled, so the rendered bitmap of
                // photoLayout includes the newly chosen frame over the background.
                photoLayout.setDrawingCacheEnabled(true);
                Bitmap b = photoLayout.getDrawingCache();

                // The file name is fixed, so each pick overwrites the previous temp image instead
                // of adding a new one.
                tempImageFile = new File(tempEffectsDir.getAbsolutePath(),
                        "TempImage.jpg");

                if (!tempImageFile.exists()) {
                    try {
                        tempImageFile.createNewFile();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                try {
                    FileOutputStream tempStream = new FileOutputStream(tempImageFile);
                    // Written at full JPEG quality because the file is decoded again straight away
                    // for display.
                    b.compress(Bitmap.CompressFormat.JPEG, 100, tempStream);
                    tempStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The cache is released only after the compress, because b is the cache's own
                // bitmap.
                photoLayout.destroyDrawingCache();

                // The live layers give way to the flattened copy read back from disk. It stays on
                // screen until a gallery pick shows photoLayout again.
                photoLayout.setVisibility(View.INVISIBLE);
                previewLayout.setVisibility(View.VISIBLE);
                previewImage.setImageBitmap(BitmapFactory.decodeFile(tempImageFile.getAbsolutePath()));
            }

            @Override
            public void onLongClick(View v, int position) {

            }
        }));

        bgsRecyclerLayout = findViewById(R.id.bgsrecylerLayout);

        prefs = getSharedPreferences("com.midevex", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        belowLayout = findViewById(R.id.belowlayout);
        // On a 1080x1920 screen the bar is 1080 wide and 192 tall.
        ViewGroup.LayoutParams params2 = belowLayout.getLayoutParams();
        params2.width = screenWidth;
        params2.height = screenHeight / 10;

        LinearLayout belowembeddedLayout = new LinearLayout(EffectsActivity.this);
        belowembeddedLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams finalLayoutParams = new LinearLayout.LayoutParams(screenWidth, screenHeight / 10);

        belowembeddedLayout.setLayoutParams(finalLayoutParams);

        // LEFT to RIGHT ..

        bgsToggleLayout = new LinearLayout(EffectsActivity.this);
        // Each of the five slots gets a fifth of the width (216 pixels at 1080) and the full bar
        // height.
        finalLayoutParams = new LinearLayout.LayoutParams(screenWidth / 5,
                screenHeight / 10);
        finalLayoutParams.setMargins(0, 0, 0, 0);

        bgsToggleLayout.setLayoutParams(finalLayoutParams);
        bgsToggleLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout bgsToggleButtonLayout = new RelativeLayout(
                EffectsActivity.this);
        finalLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // A 5-pixel inset on every side of each slot's inner layout keeps the icons from touching.
        finalLayoutParams.setMargins(5, 5, 5, 5);

        bgsToggleButtonLayout.setLayoutParams(finalLayoutParams);

        bgsToggleButton = new ImageView(EffectsActivity.this);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centers the wrap-content icon inside its slot.
        params3.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        bgsToggleButton.setLayoutParams(params3);
        bgsToggleButton.setImageResource(R.drawable.backgrounds);
        bgsToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A second tap closes the backgrounds list. Opening it closes the frames list, so
                // at most one list is visible at a time.
                if (bgsRecyclerLayout.getVisibility() == View.VISIBLE) {
                    bgsRecyclerLayout.setVisibility(View.GONE);

                } else {
                    bgsRecyclerLayout.setVisibility(View.VISIBLE);
                    framesRecyclerLayout.setVisibility(View.GONE);
                }
            }
        });

        bgsToggleButtonLayout.addView(bgsToggleButton);
        bgsToggleLayout.addView(bgsToggleButtonLayout);

        framesToggleLayout = new LinearLayout(EffectsActivity.this);
        finalLayoutParams = new LinearLayout.LayoutParams(screenWidth / 5, screenHeight / 10);
        finalLayoutParams.setMargins(0, 0, 0, 0);
        framesToggleLayout.setLayoutParams(finalLayoutParams);
        framesToggleLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout framesToggleButtonLayout = new RelativeLayout(EffectsActivity.this);
        finalLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        finalLayoutParams.setMargins(5, 5, 5, 5);

        framesToggleButtonLayout.setLayoutParams(finalLayoutParams);

        framesToggleButton = new ImageView(EffectsActivity.this);
        params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        framesToggleButton.setLayoutParams(params3);
        framesToggleButton.setImageResource(R.drawable.frames);
        framesToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // This works like the backgrounds toggle in mirror image, and the frames list also
                // closes itself after a pick.
                if (framesRecyclerLayout.getVisibility() == View.VISIBLE) {
                    framesRecyclerLayout.setVisibility(View.GONE);
                } else {
                    framesRecyclerLayout.setVisibility(View.VISIBLE);
                    bgsRecyclerLayout.setVisibility(View.GONE);
                }
            }
        });

        framesToggleButtonLayout.addView(framesToggleButton);
        framesToggleLayout.addView(framesToggleButtonLayout);

        saveButtonLayout = new LinearLayout(EffectsActivity.this);
        finalLayoutParams = new LinearLayout.LayoutParams(screenWidth / 5, screenHeight / 10);
        finalLayoutParams.setMargins(0, 0, 0, 0);
        saveButtonLayout.setLayoutParams(finalLayoutParams);
        saveButtonLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout saveembeddedLayout = new RelativeLayout(
                EffectsActivity.this);
        finalLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        finalLayoutParams.setMargins(5, 5, 5, 5);

        saveembeddedLayout.setLayoutParams(finalLayoutParams);

        saveButton = new ImageView(EffectsActivity.this);
        params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        saveButton.setLayoutParams(params3);
        saveButton.setImageResource(R.drawable.save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @SuppressLint("ShowToast")
            public void onClick(View v) {

                EffectsActivity.this.disableall();

                save();

            }
        });

        saveembeddedLayout.addView(saveButton);
        saveButtonLayout.addView(saveembeddedLayout);

        infoButtonLayout = new LinearLayout(EffectsActivity.this);
        finalLayoutParams = new LinearLayout.LayoutParams(screenWidth / 5,
                screenHeight / 10);
        finalLayoutParams.setMargins(0, 0, 0, 0);

        infoButtonLayout.setLayoutParams(finalLayoutParams);
        infoButtonLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout infoembeddedLayout = new RelativeLayout(
                EffectsActivity.this);

        finalLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        finalLayoutParams.setMargins(5, 5, 5, 5);

        infoembeddedLayout.setLayoutParams(finalLayoutParams);

        infoButton = new ImageView(EffectsActivity.this);
        params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        infoButton.setLayoutParams(params3);
        infoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @SuppressLint("ShowToast")
            public void onClick(View v) {

            }
        });

        infoembeddedLayout.addView(infoButton);
        infoButtonLayout.addView(infoembeddedLayout);

        galleryButtonLayout = new LinearLayout(EffectsActivity.this);
        finalLayoutParams = new LinearLayout.LayoutParams(screenWidth / 5,
                screenHeight / 10);
        finalLayoutParams.setMargins(0, 0, 0, 0);

        galleryButtonLayout.setLayoutParams(finalLayoutParams);

        galleryButtonLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout galleryembeddedLayout = new RelativeLayout(
                EffectsActivity.this);

        finalLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        finalLayoutParams.setMargins(5, 5, 5, 5);

        galleryembeddedLayout.setLayoutParams(finalLayoutParams);

        galleryButton = new ImageView(EffectsActivity.this);
        params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        galleryButton.setLayoutParams(params3);
        galleryButton.setImageResource(R.drawable.gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            @SuppressLint("ShowToast")
            public void onClick(View v) {
                pickerMode = 1;
                // Asks the picker for an image from the internal images table. Request code 0 is
                // the one that onActivityResult checks.
                Intent getGalleryImage = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.INTERNAL_CONTENT_URI);

                startActivityForResult(getGalleryImage, 0);
            }
        });

        galleryembeddedLayout.addView(galleryButton);
        galleryButtonLayout.addView(galleryembeddedLayout);

        // The order of these calls sets the left-to-right order: backgrounds, frames, gallery,
        // info, save.
        belowembeddedLayout.addView(bgsToggleLayout);
        belowembeddedLayout.addView(framesToggleLayout);
        belowembeddedLayout.addView(galleryButtonLayout);
        belowembeddedLayout.addView(infoButtonLayout);
        belowembeddedLayout.addView(saveButtonLayout);
        belowLayout.addView(belowembeddedLayout);

    }

    /**
     * Snapshots canvasLayout with its drawing cache, writes it as a JPEG into appDirectory, then
     * shows a toast and registers the file with MediaStore.
     */
    public void save() {
        canvasLayout.setDrawingCacheEnabled(true);
        // The cache is copied with createBitmap before it is turned off, because turning off the
        // cache can release the bitmap that getDrawingCache returned.
        composedBitmap = Bitmap.createBitmap(canvasLayout
                .getDrawingCache());
        canvasLayout.setDrawingCacheEnabled(false);

        // The timestamp has one-second resolution (day, month, year, then hour, minute, second).
        // Two saves within the same second get the same name.
        fileName = "Image-"
                + new SimpleDateFormat("ddMMyy_HHmmss").format(Calendar
                .getInstance().getTime()) + ".jpg";

        savedFile = new File(appDirectory, fileName);

        // When the name already exists, the older file is removed first, so the newer save
        // replaces it.
        if (savedFile.exists())
            savedFile.delete();

        savedStream = null;

        try {
            savedStream = new FileOutputStream(savedFile);

            // Quality 90 keeps the saved file smaller than the quality-100 temp preview.
            composedBitmap
                    .compress(Bitmap.CompressFormat.JPEG, 90, savedStream);

            savedStream.flush();
            savedStream.close();

            // The toast and the gallery entry are only reached if opening, compressing, flushing
            // and closing did not throw. Any exception skips both.
            Toast.makeText(activityContext, "Image saved successfully", Toast.LENGTH_SHORT).show();

            addImageToGallery(savedFile.getAbsolutePath(), activityContext);

        } catch (Exception e) {
            // Any failure while opening, compressing, flushing or closing is only logged, and the
            // user sees no message.
            e.printStackTrace();
        }
    }

}
