/*
 * Shows a picked image full-screen on black, with confirm and cancel buttons whose size and
 * margins come from the screen size. The image is decoded once, downsampled to fit the display and
 * a memory cap, and rotated by its EXIF orientation. Confirm saves the image through
 * RGCommonUtil.saveImg. Cancel, a decode failure or a failed save reports back through
 * savedLocalHeadPathCallBack with "cancel", "err10" or "err4". The bitmap is recycled when the activity is destroyed.
 */
package com.velvatro.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.velvatro.app.main.R;

import java.io.IOException;
import java.io.InputStream;

public class PreviewImageActivity extends Activity {
    private static final int BIG_SIZE = 400;
    private static final int SMALL_SIZE = 200;
    private static final float COMPRESSION = 0.9f;
    /**
     * Cap of 33,554,432 bytes on decoded pixel memory, counted at 4 bytes per pixel for ARGB_8888.
     */
    private static final long MAX_PREVIEW_BYTES = 32L * 1024 * 1024;
    private Uri imageUri;
    /**
     * Kept as a field so that onDestroy can recycle it.
     */
    private Bitmap previewBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        setContentView(R.layout.activity_preview_image);
        // Requires the launching intent to carry the picked image's URI string under "image_uri".
        imageUri = Uri.parse(getIntent().getStringExtra("image_uri"));
        Log.d("showPhotoPicker", "select uri: " + imageUri.toString());

        ImageView imageView = findViewById(R.id.preview_image);
        previewBitmap = decodePreviewBitmap(imageUri);
        // A decode failure tells the caller with "err10" and closes the screen before any button
        // is set up.
        if (previewBitmap == null) {
            Log.e("showPhotoPicker", "decode preview bitmap failed, uri: " + imageUri);
            RGAndroidUnityHelper.savedLocalHeadPathCallBack("", "", "err10", 0, 0);
            finish();
            return;
        }
        imageView.setImageBitmap(previewBitmap);

        Button confirm = findViewById(R.id.confirm_btn);
        Button cancel = findViewById(R.id.cancel_btn);

        // An IOException is reported as err4, as the other callers of saveImg do, and the screen
        // closes.
        confirm.setOnClickListener(v -> {
            try {
                RGCommonUtil.saveImg(imageUri);
                finish();
            } catch (IOException e) {
                e.printStackTrace();
                RGAndroidUnityHelper.savedLocalHeadPathCallBack("", "", "err4", 0, 0);
                finish();
            }
        });

        cancel.setOnClickListener(v -> {
            RGAndroidUnityHelper.savedLocalHeadPathCallBack("", "", "cancel", 0, 0);
            finish();
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // On a 1080x2400 screen this gives margins of 108 px at the sides and 240 px above and
        // below, and each button is 216x96 px.
        int sideMargin = (int) (0.1 * screenWidth);
        int vertMargin = (int) (0.1 * screenHeight);

        // cancel
        ViewGroup.MarginLayoutParams cancelParams = (ViewGroup.MarginLayoutParams) cancel.getLayoutParams();
        cancelParams.setMargins(sideMargin, vertMargin, sideMargin, vertMargin);
        cancelParams.width = (int) (0.2 * screenWidth);
        cancelParams.height = (int) (0.04 * screenHeight);
        cancel.setLayoutParams(cancelParams);

        // confirm
        ViewGroup.MarginLayoutParams confirmParams = (ViewGroup.MarginLayoutParams) confirm.getLayoutParams();
        confirmParams.setMargins(sideMargin, vertMargin, sideMargin, vertMargin);
        confirmParams.width = (int) (0.2 * screenWidth);
        confirmParams.height = (int) (0.04 * screenHeight);
        confirm.setLayoutParams(confirmParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        previewBitmap = null;
    }

    /**
     * Decodes in two passes, first reading only the bounds to choose a power-of-two sample size,
     * then decoding the real pixels. It returns null on any failure, and the caller treats null as
     * an error.
     */
    private Bitmap decodePreviewBitmap(Uri uri) {
        InputStream is = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            is = getContentResolver().openInputStream(uri);
            if (is == null) return null;
            BitmapFactory.decodeStream(is, null, opts);
            // The first stream was used up by the bounds pass, so it is closed here and a new one
            // is opened for the real decode.
            BitmapUtil.closeQuietly(is);

            // Zero or negative dimensions mean the bounds pass could not read the data as an
            // image.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            int maxPanel = Math.max(dm.widthPixels, dm.heightPixels);
            int minPanel = Math.min(dm.widthPixels, dm.heightPixels);

            int sampleSize = 1;
            int maxSide = Math.max(opts.outWidth, opts.outHeight);
            int minSide = Math.min(opts.outWidth, opts.outHeight);
            // Halves the image while both sides would still cover the screen. For a 4000x3000
            // image on a 2400x1080 screen, 4000/2 = 2000 is below 2400, so the sample size stays
            // 1. For 8000x6000 it becomes 2, because 8000/4 = 2000 stops it there.
            while (true) {
                if (maxSide / (sampleSize * 2) >= maxPanel && minSide / (sampleSize * 2) >= minPanel) {
                    sampleSize *= 2;
                } else {
                    break;
                }
            }
            // Keeps halving until the pixels fit the byte cap. For 4000x3000 at sample size 1,
            // 48,000,000 bytes is over the cap, so the sample size becomes 2, giving 2000x1500 and
            // 12,000,000 bytes.
            while ((long) (opts.outWidth / sampleSize) * (opts.outHeight / sampleSize) * 4L
                    > MAX_PREVIEW_BYTES) {
                sampleSize *= 2;
            }

            BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
            decodeOpts.inSampleSize = sampleSize;
            decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            is = getContentResolver().openInputStream(uri);
            if (is == null) return null;
            Bitmap decoded = BitmapFactory.decodeStream(is, null, decodeOpts);
            if (decoded == null) return null;
            // The EXIF orientation is read from the URI again, so the returned bitmap comes out
            // upright.
            return BitmapUtil.applyExifOrientation(decoded, BitmapUtil.getExifOrientation(this, uri));
        } catch (Throwable e) {
            Log.e("showPhotoPicker", "decode preview bitmap error: " + e);
            return null;
        } finally {
            // Closes the stream still held. The first stream was already closed above, before the
            // second was opened.
            BitmapUtil.closeQuietly(is);
        }
    }
}
