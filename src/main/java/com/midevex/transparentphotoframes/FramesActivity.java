/*
 * Shows a two-column grid of frame images and turns a camera shot or gallery pick into a
 * screen-sized background bitmap for the effects screen. Tapping a frame stores its position in a
 * static field and opens a dialog with camera and gallery buttons. Both choices end in
 * onActivityResult, which decodes the image subsampled toward screen size, scales it to fit the
 * screen with its aspect ratio kept, stores it in FrameAssets.backgroundBitmap, writes it as JPEG
 * to imageFile and starts EffectsActivity. onCreate must run first, because it sets imageFile and
 * the screen size that the dialog, the camera URI, the grid and the decoding all read.
 */
package com.midevex.transparentphotoframes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.midevex.transparentphotoframes.app.ConnectionDetector;
import com.midevex.transparentphotoframes.app.FrameAssets;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FramesActivity extends AppCompatActivity {
    /**
     * Adapter position of the last tapped frame, set before the dialog opens; it is not cleared
     * when the user cancels.
     */
    public static int selectedPosition;
    /**
     * These static dialog fields are replaced on every tap, and each click listener dismisses
     * whatever dialog the static field holds at that moment.
     */
    private static LinearLayout openCameraButton;
    private static LinearLayout openGalleryButton;
    private static AlertDialog.Builder dialogBuilder;
    private static AlertDialog dialog;
    /**
     * Fixed output file created in onCreate; the camera is asked to write here, and both result
     * branches overwrite it with the scaled JPEG.
     */
    private static File imageFile;
    ConnectionDetector connectionDetector;
    boolean isConnected;
    int screenWidth;
    int screenHeight;
    Toolbar toolbar;
    /**
     * The two request codes let onActivityResult tell a camera result from a gallery result.
     */
    int cameraRequestCode = 121;
    int galleryRequestCode = 212;
    RecyclerView recyclerView;
    DisplayMetrics displayMetrics;
    FrameAdapter frameAdapter;
    /**
     * Built from imageFile just before launchCamera, which reads it.
     */
    private static Uri cameraImageUri;
    int resultCode = 0;

    /**
     * Decodes the full image behind imageUri and writes it to f as a JPEG at quality 100. Every
     * failure is printed and swallowed, so the caller carries on even when f was not written.
     */
    public static void StoreImage(Context context, Uri imageUri, File f) {
        try {
            Bitmap bm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
            FileOutputStream out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            bm.recycle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the content resolver and returns the DATA column of the first row. With no cursor it
     * falls back to the URI's own path. An empty result or a missing column throws, and
     * onActivityResult's outer catch then drops the pick silently.
     */
    private String getRealPathFromUri(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        }
        try {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(idx);
        } finally {
            // Runs on both the return and the throw paths, so the cursor is closed either way.
            cursor.close();
        }
    }

    /**
     * Creates the banner in code with the BANNER size and the unit id from resources, places it in
     * the banner FrameLayout and starts loading. Any exception, such as a missing view, is
     * swallowed so that the grid still works without an ad.
     */
    private void loadBannerAd() {

        try {

            RelativeLayout bannerspace = findViewById(R.id.bannerspace);
            // Shrinks the spacer to 5 dp while the banner row is made visible.
            bannerspace.getLayoutParams().height = SplashScreen.dpToPx(5);

            LinearLayout bannerlinear = findViewById(R.id.bannerlinear);
            bannerlinear.setVisibility(View.VISIBLE);

            AdView mAdView = new AdView(this);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(getResources().getString(R.string.Banner_Ad_id));
            final FrameLayout fl = findViewById(R.id.banner);
            fl.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad in the background.
            mAdView.loadAd(adRequest);


        } catch (Exception e) {
        }

    }

    /**
     * Builds and shows the camera/gallery chooser with every size derived from screenWidth. At a
     * width of 1080 the buttons are 135x360, the icons 180x180, the cancel icon 67x67 and the
     * dialog window 900x900.
     */
    protected void createDialog(Context context) {

        dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.opencaremagarllerylayout, null);
        dialogBuilder.setView(layout);

        openCameraButton = layout.findViewById(R.id.OpenCamera);
        openCameraButton.getLayoutParams().width = screenWidth / 8;
        openCameraButton.getLayoutParams().height = screenWidth / 3;

        openGalleryButton = layout.findViewById(R.id.OpenGallery);
        openGalleryButton.getLayoutParams().width = screenWidth / 8;
        openGalleryButton.getLayoutParams().height = screenWidth / 3;

        ImageView cameraimg = layout.findViewById(R.id.cameraimg);
        cameraimg.getLayoutParams().width = screenWidth / 6;
        cameraimg.getLayoutParams().height = screenWidth / 6;


        ImageView galleryimg = layout.findViewById(R.id.galleryimg);
        galleryimg.getLayoutParams().width = screenWidth / 6;
        galleryimg.getLayoutParams().height = screenWidth / 6;

        ImageView cancelimagegall = layout.findViewById(R.id.cancelimagegall);
        cancelimagegall.getLayoutParams().width = screenWidth / 16;
        cancelimagegall.getLayoutParams().height = screenWidth / 16;

        cancelimagegall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The only explicit close control, because touches outside the dialog do not
                // cancel it.
                dialog.dismiss();

            }
        });


        dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog panel.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setTextColor(Color.parseColor("#141414"));
            }
        });

        // setLayout runs after show(), because the dialog window applies its own size when it is
        // shown.
        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout((int) (screenWidth / 1.2), (int) (screenWidth / 1.2));

        openCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Needs imageFile from onCreate. The URI is set here and read by launchCamera on
                // the next line.
                cameraImageUri = Uri.fromFile(imageFile);
                launchCamera();
            }
        });
        openGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                try {
                    // The pick returns a content URI of an external image, handled under
                    // galleryRequestCode.
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), galleryRequestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Reads the display metrics first, because the dialog, the adapter and the decoding in
     * onActivityResult all size from screenWidth and screenHeight. It then sets up the toolbar
     * (back arrow finishes the activity) and a vertical two-column staggered grid.
     */
    public void init() {

        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Frames");
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = findViewById(R.id.recycler_view_frames);

        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        frameAdapter = new FrameAdapter();

        recyclerView.setAdapter(frameAdapter);

        // A tap stores the position and opens the chooser; a long press does nothing.
        recyclerView.addOnItemTouchListener(new ItemClickListener(getApplicationContext(), recyclerView, new ItemClickListener.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                selectedPosition = position;
                createDialog(FramesActivity.this);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

    }

    /**
     * Below Android N the file URI goes to the camera directly. From N on, a file URI in an intent
     * is rejected, so the file is wrapped by FileProvider under the package name plus ".provider",
     * which must match the manifest authority.
     */
    public void launchCamera() {
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        } else {
            File file = new File(cameraImageUri.getPath());
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file));
        }
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // With no camera app installed nothing starts and the user sees no response.
        if (cameraIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
            startActivityForResult(cameraIntent, cameraRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == galleryRequestCode) {

                    BitmapFactory.Options o;

                    // The picked content URI is turned into a file path so that it can be read
                    // through FileInputStream.
                    Uri selectedImage = data.getData();
                    File file = new File(getRealPathFromUri(selectedImage));

                    try {
                        //decode image size
                        InputStream inputStream = new FileInputStream(file.getAbsolutePath());
                        o = new BitmapFactory.Options();
                        // This first pass reads only the dimensions without allocating pixels; the
                        // stream is then reopened because the pass consumed it.
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(inputStream, null, o);
                        inputStream.close();
                        int width = o.outWidth, height = o.outHeight;

                        inputStream = new FileInputStream(file.getAbsolutePath());

                        o = new BitmapFactory.Options();
                        // Example: a 4000x3000 photo on a 1080x1920 screen gives max(3, 1) = 3.
                        // The decoder rounds this down to a power of two, 2, and yields 2000x1500.
                        // An image smaller than the screen gives 0, which decodes at full size.
                        o.inSampleSize = Math.max(width / screenWidth,
                                height / screenHeight);
                        Bitmap selectedbitmap = BitmapFactory.decodeStream(
                                inputStream, null, o);
                        inputStream.close();


                        // If the decode returns null, the NullPointerException is not an
                        // IOException. It reaches the outer catch, and EffectsActivity is not
                        // started.
                        int actW = selectedbitmap.getWidth();
                        int actH = selectedbitmap.getHeight();


                        Matrix matrix = new Matrix();
                        // CENTER picks one uniform scale, min(1080/2000, 1920/1500) = 0.54, so the
                        // 2000x1500 bitmap becomes 1080x810. Since scale X equals scale Y, reading
                        // MSCALE_X for both sides matches the camera branch.
                        matrix.setRectToRect(
                                new RectF(0, 0, actW, actH),
                                new RectF(0, 0, screenWidth, screenHeight),
                                Matrix.ScaleToFit.CENTER);

                        //Creates scaled bitmap
                        float[] matrixValues = new float[9];
                        matrix.getValues(matrixValues);

                        // Shared static field that holds the bitmap in memory before
                        // EffectsActivity is started.
                        FrameAssets.backgroundBitmap = Bitmap.createScaledBitmap(selectedbitmap,
                                (int) (actW * matrixValues[Matrix.MSCALE_X]),
                                (int) (actH * matrixValues[Matrix.MSCALE_X]),
                                true);


                        try {
                            // Writes the scaled JPEG, at quality 80, to imageFile as the camera
                            // branch does; the picked file stays as it was.
                            FileOutputStream fos = new FileOutputStream(imageFile.getAbsolutePath());
                            FrameAssets.backgroundBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                            fos.close();
                        } catch (Exception e) {
                            // A failed write is only logged, and EffectsActivity still starts with
                            // the in-memory bitmap.
                            Log.e("Image", e.getMessage(), e);
                        }

                    } catch (IOException e) {
                        Log.e("Image", e.getMessage(), e);
                        // A read failure returns early, so EffectsActivity is not started.
                        return;
                    }
                    Intent intent = new Intent(FramesActivity.this, EffectsActivity.class);
                    startActivity(intent);

                } else if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
                    try {
                        // data can be null when the camera honoured EXTRA_OUTPUT. The resulting
                        // exception is caught here or inside StoreImage, and decoding goes on from
                        // whatever the camera left in imageFile.
                        StoreImage(FramesActivity.this, data.getData(), imageFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    BitmapFactory.Options o;


                    // Same two-pass subsampled decode as the gallery branch, with the same sizes
                    // for the same inputs, but reading imageFile.
                    try {
                        //decode image size
                        InputStream inputStream = new FileInputStream(imageFile.getAbsolutePath());
                        o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(inputStream, null, o);
                        inputStream.close();
                        int width = o.outWidth, height = o.outHeight;

                        inputStream = new FileInputStream(imageFile.getAbsolutePath());

                        o = new BitmapFactory.Options();
                        o.inSampleSize = Math.max(width / screenWidth,
                                height / screenHeight);
                        Bitmap selectedbitmap = BitmapFactory.decodeStream(
                                inputStream, null, o);
                        inputStream.close();


                        int actW = selectedbitmap.getWidth();
                        int actH = selectedbitmap.getHeight();


                        Matrix matrix = new Matrix();
                        matrix.setRectToRect(
                                new RectF(0, 0, actW, actH),
                                new RectF(0, 0, screenWidth, screenHeight),
                                Matrix.ScaleToFit.CENTER);

                        //Creates scaled bitmap
                        float[] matrixValues = new float[9];
                        matrix.getValues(matrixValues);

                        // Overwrites any bitmap from an earlier pick, and the JPEG below
                        // overwrites imageFile in turn.
                        FrameAssets.backgroundBitmap = Bitmap.createScaledBitmap(selectedbitmap,
                                (int) (actW * matrixValues[Matrix.MSCALE_X]),
                                (int) (actH * matrixValues[Matrix.MSCALE_Y]),
                                true);


                        try {
                            FileOutputStream fos = new FileOutputStream(imageFile.getAbsolutePath());
                            FrameAssets.backgroundBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                            fos.close();
                        } catch (Exception e) {
                            Log.e("Image", e.getMessage(), e);
                        }

                    } catch (IOException e) {
                        Log.e("Image", e.getMessage(), e);
                        return;
                    }

                    // Reached only when the read and decode did not throw.
                    Intent intent = new Intent(FramesActivity.this, EffectsActivity.class);
                    startActivity(intent);

                }
            } catch (Exception e) {

            }
        }
    }


    /**
     * setContentView must come before init, because init looks up the toolbar and grid.
     * Connectivity is checked once here and not again while the activity lives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frames);
        connectionDetector = new ConnectionDetector(this);
        isConnected = connectionDetector.isConnectingToInternet();
        // Folder named after the app string under external storage; mkdirs makes sure it exists
        // before imageFile points into it.
        File path = new File(Environment.getExternalStorageDirectory()
                + File.separator + getString(R.string.app_name) + File.separator);
        if (path.exists()) {
            path.delete();
        }
        path.mkdirs();
        // A single fixed name, so each new camera shot or pick replaces the previous file.
        imageFile = new File(path, "frame.jpg");
        init();


        // The banner is requested only if a connection existed at creation.
        if (isConnected)
            loadBannerAd();


    }


    /**
     * One card per entry in FrameAssets.frameResIds. Each bound card is half the screen wide and
     * screenHeight/2.3 tall, so 540x834 on a 1080x1920 screen. Glide loads the frame resource into
     * it.
     */
    private class FrameAdapter extends RecyclerView.Adapter<FrameViewHolder> {

        @Override
        public int getItemCount() {
            return FrameAssets.frameResIds.length;
        }

        @Override
        public void onBindViewHolder(final FrameViewHolder holder, int position) {
            ViewGroup.LayoutParams cardParams = holder.cardView.getLayoutParams();
            cardParams.width = screenWidth / 2;
            cardParams.height = (int) (screenHeight / 2.3);

            Glide.with(getApplicationContext()).load(FrameAssets.frameResIds[position]).into(holder.imageView);

        }

        @Override
        public FrameViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {

            View view = View.inflate(getApplicationContext(), R.layout.adapter_frames, null);

            return new FrameViewHolder(view);

        }
    }

    /**
     * Looks up the card and image views once per inflated row, so binding does not search the
     * layout again.
     */
    class FrameViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        CardView cardView;

        public FrameViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card_view_top);
            imageView = itemView.findViewById(R.id.image_frames);
        }

    }
}
