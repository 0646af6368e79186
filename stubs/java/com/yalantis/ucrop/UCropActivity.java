/*
 * Stand-in for uCrop's cropping screen (com.yalantis.ucrop.UCropActivity), which is not
 * available here. It has no UI: in onCreate it decodes the source image, takes the largest
 * centred region of the requested aspect ratio, scales it down to fit the maximum result size
 * (when given), writes it as JPEG to the destination Uri and finishes with RESULT_OK and the
 * output Uri, or with UCrop.RESULT_ERROR when any step fails.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    private static final String TAG = "UCropActivity";
    private static final int JPEG_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri source = request.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri destination = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            if (source == null || destination == null) {
                throw new IOException("missing source or destination uri");
            }
            crop(source, destination,
                    request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0),
                    request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0),
                    request.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0),
                    request.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
            Intent result = new Intent();
            result.putExtra(UCrop.EXTRA_OUTPUT_URI, destination);
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            Log.e(TAG, "crop failed: " + e);
            setResult(UCrop.RESULT_ERROR);
        }
        finish();
    }

    private void crop(Uri source, Uri destination, float ratioX, float ratioY, int maxWidth, int maxHeight)
            throws IOException {
        // Size of the source, read without decoding the pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("cannot decode " + source);
        }

        // Decode at a reduced size while the cropped region stays at least the maximum size.
        int sampleSize = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            int[] region = cropSize(bounds.outWidth, bounds.outHeight, ratioX, ratioY);
            while (region[0] / (sampleSize * 2) >= maxWidth && region[1] / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sampleSize;
        Bitmap image;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            image = BitmapFactory.decodeStream(in, null, decode);
        }
        if (image == null) {
            throw new IOException("cannot decode " + source);
        }

        int[] region = cropSize(image.getWidth(), image.getHeight(), ratioX, ratioY);
        int left = (image.getWidth() - region[0]) / 2;
        int top = (image.getHeight() - region[1]) / 2;
        Bitmap cropped = Bitmap.createBitmap(image, left, top, region[0], region[1]);

        Bitmap output = cropped;
        if (maxWidth > 0 && maxHeight > 0 && (region[0] > maxWidth || region[1] > maxHeight)) {
            float scale = Math.min((float) maxWidth / region[0], (float) maxHeight / region[1]);
            int width = Math.max(1, Math.round(region[0] * scale));
            int height = Math.max(1, Math.round(region[1] * scale));
            output = Bitmap.createScaledBitmap(cropped, width, height, true);
        }

        try (OutputStream out = "file".equals(destination.getScheme())
                ? new FileOutputStream(destination.getPath())
                : getContentResolver().openOutputStream(destination)) {
            if (out == null || !output.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("cannot write " + destination);
            }
        }
    }

    /**
     * Width and height of the largest region of the aspect ratio ratioX:ratioY that fits in
     * width x height; the whole image when no ratio is given.
     */
    private static int[] cropSize(int width, int height, float ratioX, float ratioY) {
        if (ratioX <= 0 || ratioY <= 0) {
            return new int[]{width, height};
        }
        float ratio = ratioX / ratioY;
        if ((float) width / height > ratio) {
            return new int[]{Math.max(1, Math.min(width, Math.round(height * ratio))), height};
        }
        return new int[]{width, Math.max(1, Math.min(height, Math.round(width / ratio)))};
    }
}
