package com.velvatro.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers for the photo picker: reading picked images from a Uri, EXIF rotation and JPEG
 * saving.
 */
public class BitmapUtil {
    private static final String TAG = "BitmapUtil";
    /**
     * Cache file that a content Uri is copied into by getFileFromOriginUri. Each call overwrites it.
     */
    private static final String ORIGIN_COPY_NAME = "origin_image.jpg";

    /**
     * A file Uri (or one without a scheme) gives its own file. Any other Uri is copied into the
     * cache dir and the copy is returned. Throws when the Uri cannot be read.
     */
    public static File getFileFromOriginUri(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return new File(uri.getPath());
        }
        File file = new File(context.getCacheDir(), ORIGIN_COPY_NAME);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException("cannot open " + uri);
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return file;
    }

    /**
     * Decodes the image with a power-of-two sample size so that its longer side is at most
     * maxSize, and scales it down when the decoder still gives more. Returns null when the data is
     * not an image; throws when the Uri cannot be read.
     */
    public static Bitmap getBitmapFormUri(Activity activity, Uri uri, float maxSize) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream is = resolver.openInputStream(uri);
        if (is == null) {
            throw new FileNotFoundException("cannot open " + uri);
        }
        try {
            BitmapFactory.decodeStream(is, null, opts);
        } finally {
            closeQuietly(is);
        }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }

        int maxSide = Math.max(opts.outWidth, opts.outHeight);
        int sampleSize = 1;
        while (maxSide / (float) sampleSize > maxSize) {
            sampleSize *= 2;
        }

        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inSampleSize = sampleSize;
        decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        is = resolver.openInputStream(uri);
        if (is == null) {
            throw new FileNotFoundException("cannot open " + uri);
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(is, null, decodeOpts);
        } finally {
            closeQuietly(is);
        }
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer > maxSize) {
            float scale = maxSize / longer;
            int newWidth = Math.max(1, (int) (width * scale));
            int newHeight = Math.max(1, (int) (height * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) from the file's EXIF orientation. Mirrored
     * orientations count by their rotation only. 0 when the file has no readable EXIF.
     */
    public static int getBitmapDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.d(TAG, "read exif failed: " + path + " " + e);
            return 0;
        }
    }

    /**
     * The raw EXIF orientation value (ExifInterface.ORIENTATION_*) of the image behind the Uri, for
     * applyExifOrientation. ORIENTATION_NORMAL when it cannot be read.
     */
    public static int getExifOrientation(Context context, Uri uri) {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            if (is == null) {
                return ExifInterface.ORIENTATION_NORMAL;
            }
            ExifInterface exif = new ExifInterface(is);
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.d(TAG, "read exif failed: " + uri + " " + e);
            return ExifInterface.ORIENTATION_NORMAL;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Rotates clockwise by degree. Returns the same bitmap for a multiple of 360; otherwise the
     * source is recycled and the rotated copy returned.
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        if (bm == null || degree % 360 == 0) {
            return bm;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return transform(bm, matrix);
    }

    /**
     * Turns a bitmap upright for a raw EXIF orientation from getExifOrientation, mirrored ones
     * included. Normal or unknown values return the same bitmap.
     */
    public static Bitmap applyExifOrientation(Bitmap bm, int orientation) {
        if (bm == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bm;
        }
        return transform(bm, matrix);
    }

    private static Bitmap transform(Bitmap bm, Matrix matrix) {
        Bitmap result = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        if (result != bm) {
            bm.recycle();
        }
        return result;
    }

    /**
     * Writes the bitmap as JPEG to new File(dir, name); a name starting with "/" still lands
     * inside dir. Creates dir when missing. Returns the file's absolute path.
     */
    public static String saveMyBitmap(Bitmap bitmap, String dir, String name) throws IOException {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("compress failed: " + file);
            }
            out.flush();
        } finally {
            closeQuietly(out);
        }
        return file.getAbsolutePath();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
