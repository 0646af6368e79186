/*
 * Drives the photo picker end to end. showPhotoPicker or showPhotoPickerForChatPic opens a dialog
 * whose buttons start the gallery or the camera for a result. The chosen image then goes through
 * the uCrop screen for the head icon, or through PreviewImageActivity for a chat picture, before
 * SaveImgTOLocalSuccess reports an err code and the saved small and big files p and b. The saved
 * sizes are read with the JVM's ImageIO, apart from Android's Bitmap code.
 */
package com.velvatro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.velvatro.UnityLog;
import com.velvatro.app.main.R;
import com.velvatro.gp.AppActivity;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Jobs 13 (head icon), 14 (chat picture) and 36 (player focus after a pick). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the native graphics library has no Linux Arm build
public class PhotoPickerTest {

    /**
     * Closes the stream it is given, including one from a ContentResolver, so the file is complete
     * before the app reads it.
     */
    private static void writeJpeg(OutputStream out, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream o = out) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, o));
        }
    }

    /**
     * Each call overwrites the same picked.jpg in the cache folder.
     */
    private static File image(Activity activity, int w, int h) throws Exception {
        File file = new File(activity.getCacheDir(), "picked.jpg");
        writeJpeg(new FileOutputStream(file), w, h);
        return file;
    }

    /** Width and height of a JPEG file, read by the JVM's own decoder. */
    private static int[] jpegSize(String path) throws Exception {
        ImageReader reader = ImageIO.getImageReadersBySuffix("jpg").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
            reader.setInput(in);
            return new int[]{reader.getWidth(0), reader.getHeight(0)};
        }
    }

    /**
     * Clicks a view in the newest dialog, then idles so the click's effects reach UnityLog.
     */
    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        UnityLog.idle();
    }

    /** Clicks "choose image" and answers the gallery with the file. */
    private static void pick(AppActivity activity, File picked) {
        click(R.id.btn_choose_img);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery request must use code 9162. The reply carries a file Uri, as if a gallery
        // app had returned it.
        assertEquals(9162, gallery.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
    }

    /** Runs the crop screen the app started and gives its result back; returns Unity's answer. */
    private static JSONObject cropAndSave(AppActivity activity) throws Exception {
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // uCrop really runs here: its activity is built from the app's crop intent and set up, and
        // the result code and intent it sets are handed back to the app's activity.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(),
                shadowOf(cropper).getResultIntent());
        UnityLog.idle();
        return new JSONObject(UnityLog.last("SaveImgTOLocalSuccess"));
    }

    @Test
    public void headIconFromGalleryIsCroppedAndSavedInBothSizes() throws Exception {
        AppActivity activity = UnityLog.start();
        File picked = image(activity, 900, 600);

        // The 900 by 600 source is wider than tall, yet both saved files come out square: 100 by
        // 100 for p and 300 by 300 for b, from the first two arguments.
        RGAndroidUnityHelper.showPhotoPicker(100, 300, 0.35f);
        UnityLog.idle();
        pick(activity, picked);
        JSONObject result = cropAndSave(activity);

        assertEquals("success", result.getString("err"));
        assertArrayEquals(new int[]{100, 100}, jpegSize(result.getString("p")));
        assertArrayEquals(new int[]{300, 300}, jpegSize(result.getString("b")));
        assertEquals("100", result.getString("w"));
        assertEquals("100", result.getString("h"));
    }

    @Test
    public void headIconCameraAndCancel() throws Exception {
        // FileProvider keeps the folders of an earlier test's app in a static cache
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        AppActivity activity = UnityLog.start();

        // no camera on the device
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        RGAndroidUnityHelper.showPhotoPicker(80, 200, 1f);
        UnityLog.idle();
        click(R.id.btn_open_camera);
        // With the camera feature off, the camera button answers at once with err6.
        assertEquals("err6", new JSONObject(UnityLog.last("SaveImgTOLocalSuccess")).getString("err"));

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        RGAndroidUnityHelper.showPhotoPicker(80, 200, 1f);
        UnityLog.idle();
        click(R.id.btn_open_camera);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The camera is started with code 72000 and an output Uri under the app's FileProvider
        // authority.
        assertEquals(72000, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.greenmushroom.boomblitz.gp.fileprovider", output.getAuthority());
        // the camera app writes its photo through the Uri it was given
        writeJpeg(activity.getContentResolver().openOutputStream(output), 400, 500);
        // The camera result carries no data, so the photo is read back from the output Uri written
        // above.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        JSONObject result = cropAndSave(activity);
        assertEquals("success", result.getString("err"));
        assertArrayEquals(new int[]{80, 80}, jpegSize(result.getString("p")));
        assertArrayEquals(new int[]{200, 200}, jpegSize(result.getString("b")));

        // sizes of zero keep the earlier targets, through the camera too
        RGAndroidUnityHelper.showPhotoPicker(0, 0, 1f);
        UnityLog.idle();
        click(R.id.btn_open_camera);
        camera = shadowOf(activity).getNextStartedActivityForResult();
        // The same output Uri is written again for the second shot, and the crop still finds the
        // new photo there.
        writeJpeg(activity.getContentResolver().openOutputStream(output), 400, 500);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new int[]{80, 80}, jpegSize(cropAndSave(activity).getString("p")));

        RGAndroidUnityHelper.showPhotoPicker(80, 200, 1f);
        UnityLog.idle();
        click(R.id.btn_cancel);
        assertEquals("cancel", new JSONObject(UnityLog.last("SaveImgTOLocalSuccess")).getString("err"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void chatPictureIsSavedFromThePreviewScreen() throws Exception {
        AppActivity activity = UnityLog.start();
        File picked = image(activity, 900, 600);

        RGAndroidUnityHelper.showPhotoPickerForChatPic(200, 400, 0.5f);
        UnityLog.idle();
        pick(activity, picked);
        // After the pick the app opens PreviewImageActivity, which is built here from that intent.
        // The save happens only when its confirm button is clicked.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewImageActivity.class.getName(), preview.getComponent().getClassName());
        PreviewImageActivity screen = Robolectric.buildActivity(PreviewImageActivity.class, preview).setup().get();
        screen.findViewById(R.id.confirm_btn).performClick();
        UnityLog.idle();

        JSONObject result = new JSONObject(UnityLog.last("SaveImgTOLocalSuccess"));
        assertEquals("success", result.getString("err"));
        // The chat picture keeps its shape instead of being cropped square. Width is scaled to 200
        // and 400, so height is 600*200/900 = 133 and 600*400/900 = 266 after truncation.
        assertArrayEquals(new int[]{200, 133}, jpegSize(result.getString("p")));
        assertArrayEquals(new int[]{400, 266}, jpegSize(result.getString("b")));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void previewCancelAndUnreadableImage() throws Exception {
        AppActivity activity = UnityLog.start();
        // Builds the preview screen directly from an image_uri extra holding a file Uri string,
        // without going through the picker.
        Intent intent = new Intent(activity, PreviewImageActivity.class)
                .putExtra("image_uri", Uri.fromFile(image(activity, 300, 200)).toString());
        PreviewImageActivity screen = Robolectric.buildActivity(PreviewImageActivity.class, intent).setup().get();
        screen.findViewById(R.id.cancel_btn).performClick();
        assertEquals("cancel", new JSONObject(UnityLog.last("SaveImgTOLocalSuccess")).getString("err"));
        assertTrue(screen.isFinishing());

        // The intent now names a file that was never written. Setting up the screen alone reports
        // err10 and finishes it.
        intent.putExtra("image_uri", Uri.fromFile(new File(activity.getCacheDir(), "gone.jpg")).toString());
        screen = Robolectric.buildActivity(PreviewImageActivity.class, intent).setup().get();
        assertEquals("err10", new JSONObject(UnityLog.last("SaveImgTOLocalSuccess")).getString("err"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playerGetsFocusBackAfterThePick() throws Exception {
        AppActivity activity = UnityLog.start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        UnityPlayer player = (UnityPlayer) content.getChildAt(0);
        View other = new View(activity);
        other.setFocusable(true);
        content.addView(other);

        RGAndroidUnityHelper.showPhotoPicker(100, 300, 1f);
        UnityLog.idle();
        click(R.id.btn_choose_img);
        other.requestFocus();
        assertFalse(player.isFocused());
        int messages = UnityLog.contents("SaveImgTOLocalSuccess").size();

        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // A canceled gallery must hand focus back to the Unity player even though another
        // focusable view took it meanwhile, and it sends no SaveImgTOLocalSuccess message.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        assertTrue(player.isFocused());
        assertEquals(messages, UnityLog.contents("SaveImgTOLocalSuccess").size());
    }
}
