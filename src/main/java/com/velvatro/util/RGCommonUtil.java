/*
 * Collects static helpers for a picture-selection flow that reports back through
 * RGAndroidUnityHelper.savedLocalHeadPathCallBack, plus small string, storage and foreground
 * checks. A showSelectImageFor* call sets the shared picType and size fields, then shows a bottom
 * dialog whose buttons run a camera and permission check, start a gallery pick, or send a cancel
 * callback. Activity results must be passed to onPhotoActivityResult. In head mode it routes the
 * image through a square UCrop; in chat mode it routes it to a preview or to saveImg. saveImg
 * reads the same static fields to rotate, scale and write two JPEGs, then reports their paths or
 * an error code.
 */
package com.velvatro.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.velvatro.BaseActivity;
import com.velvatro.app.main.R;
import com.velvatro.util.permission.PermissionSupervisor;
import com.soundcloud.android.crop.Crop;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

/**
 * All state is static and shared by every call, so a head selection and a chat selection that
 * overlap overwrite each other's settings.
 */
public class RGCommonUtil {
    /**
     * Request code of the camera capture, matched by the camera branch of onPhotoActivityResult.
     */
    public static final int TAKE_PICTURE = 72000;
    /**
     * savePhotoToSDCard multiplies this by 100 and floors it to get the JPEG quality; head mode
     * sets it to 1.0, and chat mode keeps it within 0.1 to 0.9.
     */
    static float compressScale = 0.9f;
    // chat mode
    static int maxChatPicBigSize = 2048;
    /**
     * saveImg scales the longer edge of the small chat image to this value, and the longer edge of
     * the big one to maxChatPicBigSize.
     */
    static int maxChatPicSize = 1024;
    // 1 = head icon, 2 = chat pic
    static int picType = 0;
    // head icon mode
    static int targetBigSize = 450;
    static float targetScale = 1;
    /**
     * Edge of the small square head icon; saveImg caps it at the shorter side of the decoded
     * image.
     */
    static int targetSize = 256;

    /**
     * Only null and the exact empty string count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String str) {
        boolean result = false;
        if (str == null || str.equals("")) result = true;
        return result;
    }

    /**
     * Compares the storage state with the "mounted" string; any exception from the query is
     * swallowed and reported as false.
     */
    public static boolean isAvaiableSDcard() {
        boolean exists = false;
        try {
            exists = "mounted".equals(Environment.getExternalStorageState());
        } catch (Exception ex) {
        }
        return exists;
    }

    /**
     * Returns the canonical path of primary external storage, or the empty string when
     * canonicalization throws IOException.
     */
    public static String getSDcardPath() {
        try {
            File extdir = Environment.getExternalStorageDirectory();
            return extdir.getCanonicalPath();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Looks for a process with foreground importance and an unknown reason code whose
     * processState, read through reflection, is 2 and whose name equals this package. If the field
     * is missing, getDeclaredField throws and the outer catch returns false; a failed read on one
     * entry only skips that entry.
     */
    public static boolean isAppInForeground(Context context) {
        boolean result = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
        try {
            Field processState = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = iterator.next();
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && info.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
                    try {
                        Integer state = processState.getInt(info);
                        // 2 is the hidden PROCESS_STATE_TOP
                        if (state != null && state == 2 && info.processName.equals(context.getPackageName())) {
                            result = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Posts to the UI thread of BaseActivity.current, so it can be called from any thread but
     * needs that activity to be set.
     */
    public static void showToast(final String msg) {
        BaseActivity.current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.current, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Hashes the bytes of input in the platform default charset and returns 32 lowercase hex
     * digits; a null input throws NullPointerException.
     */
    public static String getMd5(String input) {
        try {
            // Static getInstance method is called with hashing MD5
            MessageDigest md = MessageDigest.getInstance("MD5");

            // digest() method is called to calculate message digest
            //  of an input digest() return array of byte
            byte[] messageDigest = md.digest(input.getBytes());

            // Convert byte array into signum representation
            BigInteger no = new BigInteger(1, messageDigest);

            // Convert message digest into hex value
            String hashtext = no.toString(16);
            // BigInteger drops leading zeros, so a digest whose first byte is 0x0a gives 31 hex
            // digits and one "0" is prepended to restore the fixed 32.
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }
            return hashtext;
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Switches to chat mode and clamps the arguments: sizes outside 100..800 become 400, big sizes
     * outside 200..4000 become 2000, and a compressPercent outside 0.1..0.9 becomes 0.9. For
     * example, (50, 1000, 0.5f) stores 400, 1000 and a quality of 50.
     */
    public static void showSelectImageForChatPic(int chatMaxSize , int chatBigImageMaxSize , float compressPercent) {
        picType = 2;

        if(chatMaxSize >= 100 && chatMaxSize <= 800) maxChatPicSize = chatMaxSize;
        else maxChatPicSize = 400;

        if(chatBigImageMaxSize >= 200 && chatBigImageMaxSize <= 4000) maxChatPicBigSize = chatBigImageMaxSize;
        else maxChatPicBigSize = 2000;

        if(compressPercent < 0.1 || compressPercent > 0.9f) compressPercent = 0.9f;
        compressScale = compressPercent;

        // The 1.0f scale has no effect in chat mode, because showPhotoPicker copies only the two
        // sizes for picType 2.
        doShowSelectImage(maxChatPicSize , maxChatPicBigSize , 1.0f);
    }

    /**
     * Head mode stores JPEG quality 100. Sizes of zero or less leave the stored targets unchanged.
     */
    public static void showSelectImageForHead(final int iconTargetSize , final int iconTargetBigSize , final float iconTargetScale) {
        picType = 1;
        compressScale = 1.0f;

        if(iconTargetSize > 0) targetSize = iconTargetSize;
        if(iconTargetBigSize > 0) targetBigSize = iconTargetBigSize;

        // The scale is stored without a range check, unlike the two sizes above.
        targetScale = iconTargetScale;

        // Passes the stored targets, because showPhotoPicker copies its arguments back into them.
        doShowSelectImage(targetSize , targetBigSize , iconTargetScale);
    }

    /**
     * Builds and shows a full-width bottom sheet on the UI thread; the final arguments are
     * captured for the camera button.
     */
    private static void doShowSelectImage(final int iconTargetSize , final int iconTargetBigSize , final float iconTargetScale) {
        BaseActivity.current.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog mCameraDialog = new Dialog(BaseActivity.current, R.style.BottomDialog);
                // camera
                LinearLayout root = (LinearLayout) LayoutInflater.from(BaseActivity.current).inflate(
                        R.layout.layout_avatar_popup, null);
                root.findViewById(R.id.btn_open_camera).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Uses the sizes captured when the dialog was built, which showPhotoPicker
                        // writes back into the static fields of the current picType.
                        showPhotoPicker(iconTargetSize , iconTargetBigSize , iconTargetScale);
                        mCameraDialog.dismiss();

                    }
                });
                // pic
                root.findViewById(R.id.btn_choose_img).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Starts the gallery pick from BaseActivity.current; its result arrives in
                        // onPhotoActivityResult as Crop.REQUEST_PICK.
                        Crop.pickImage(BaseActivity.current);
                        mCameraDialog.dismiss();
                    }
                });
                // cancel
                root.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        mCameraDialog.dismiss();
                        Log.d("showPhotoPicker" , "cancel pic");
                        // Cancelling still answers the callback, so the side waiting for a result
                        // gets one.
                        RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "cancel" , 0 , 0);
                    }

                });

                mCameraDialog.setContentView(root);
                Window dialogWindow = mCameraDialog.getWindow();
                dialogWindow.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                DisplayMetrics metrics = BaseActivity.current.getResources().getDisplayMetrics();
                // Sets the window width to the full display width in pixels before the dialog is
                // shown.
                lp.width = metrics.widthPixels;
                dialogWindow.setAttributes(lp);
                mCameraDialog.show();
            }
        });
    }

    /**
     * Overwrites the stored sizes for the current picType, logging an error but continuing for any
     * other type, then checks for camera hardware and the portrait permissions. A missing camera
     * sends err6, while the permission outcome is only logged and sends no callback.
     */
    public static void showPhotoPicker(int iconTargetSize , int iconTargetBigSize , float iconTargetScale) {
        // init value
        if(picType == 1) {
            targetSize = iconTargetSize;
            targetBigSize = iconTargetBigSize;
            targetScale = iconTargetScale;
        } else if(picType == 2) {
            maxChatPicSize = iconTargetSize;
            maxChatPicBigSize = iconTargetBigSize;
        } else Log.e("showPhotoPicker" , "picType error... " + picType);

        // check permission LordPortrait
        PermissionSupervisor.getInstance().setMainActivity(BaseActivity.current);
        // check camera...
        if(checkCameraHardware()) {
            // pic
            final boolean isPermitted = PermissionSupervisor.getInstance().checkLordPortraitPermissions(BaseActivity.current);
            if (!isPermitted) {
                // permission is denied
                Log.d("LORD PORTRAIT", "permission denied!");
            } else {
                // ask pic permission success
                Log.d("LORD PORTRAIT", "permission permitted!");
            }
        } else {
            Log.e("showPhotoPicker" , "camera not support");
            RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err6" , 0 , 0);
        }
    }

    /**
     * Crops to a 1:1 aspect ratio with each side capped at targetBigSize; it starts from
     * BaseActivity.current, and the result returns as UCrop.REQUEST_CROP.
     */
    private static void StartImageCrop(Uri orig , Uri dest) {
        UCrop.of(orig, dest)
                .withAspectRatio(1, 1)
                .withMaxResultSize(targetBigSize, targetBigSize)
                .start(BaseActivity.current);
    }

    /**
     * Handles activity results forwarded by the host; a result code other than RESULT_OK, or an
     * unknown request code, returns without any callback.
     */
    public static void onPhotoActivityResult(final int requestCode , final int resultCode , final Intent data) {
        Log.d("onPhotoActivityResult" , requestCode + "");

        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode){
                case Crop.REQUEST_PICK:
                    if(null == data) {
                        RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err5" , 0 , 0);
                    } else {
                        if (picType == 1) {
                            // Head mode crops first, writing to a fixed "cropped" file in the
                            // cache dir, so each crop replaces the previous one.
                            Uri destinationUri = Uri.fromFile(new File(BaseActivity.current.getApplicationContext().getCacheDir(), "cropped"));
                            StartImageCrop(data.getData(), destinationUri);
                        } else if(picType == 2) {
                            // for chat pic
                            Uri selectedImage = data.getData();
                            if(selectedImage != null) {
                                // Chat picks go to PreviewImageActivity instead of being saved
                                // here.
                                showPreview(selectedImage);
                            } else {
                                Log.e("showPhotoPicker" , "selected image is null... ");
                                RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err3" , 0 , 0);
                            }
                        } else {
                            Log.e("showPhotoPicker" , "picType error... " + picType);
                            RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err2" , 0 , 0);
                        }
                    }
                    break;
                case TAKE_PICTURE:
                    // canUseExternalDir returns true unconditionally, so this branch always goes
                    // on to read the capture file.
                    if(false == canUseExternalDir()) {
                        Log.e("showPhotoPicker" , "sdk version lower than 19..." + Build.VERSION.SDK_INT);
                        RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err7" , 0 , 0);
                    } else {
                        String filename = "/worldbattle.jpg";

                        // Reads the capture from the fixed worldbattle.jpg in the app's external
                        // Pictures dir, wrapped in a content Uri from the package's
                        // ".fileprovider" authority.
                        String path = BaseActivity.current.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + filename;
                        File mPhotoFile = new File(path);
                        Uri photoUri = FileProvider.getUriForFile(BaseActivity.current.getApplicationContext(),
                                "" + BaseActivity.current.getPackageName() + ".fileprovider", mPhotoFile);
                        if (picType == 1) {
                            Uri destinationUri = Uri.fromFile(new File(BaseActivity.current.getApplicationContext().getCacheDir(), "cropped"));
                            StartImageCrop(photoUri, destinationUri);
                        } else if(picType == 2) {
                            // for chat pic
                            try {
                                // Chat captures skip cropping and preview and are saved directly.
                                saveImg(photoUri);
                            } catch (IOException e) {
                                RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err4" , 0 , 0);
                            }
                        } else {
                            Log.e("showPhotoPicker" , "picType error... " + picType);
                            RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err2" , 0 , 0);
                        }
                    }
                    break;
                case UCrop.REQUEST_CROP: //use for head icon
                    if(null == data) {
                        RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err5" , 0 , 0);
                    } else {
                        try {
                            // UCrop.getOutput gives the Uri of the cropped file that
                            // StartImageCrop asked for.
                            saveImg(UCrop.getOutput(data));
                        } catch (IOException e) {
                            RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err4" , 0 , 0);
                        }
                    }
                    break;
                // Results of the Crop library's own cropper are saved the same way.
                case Crop.REQUEST_CROP:
                    if(null == data) {
                        RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err5" , 0 , 0);
                    } else {
                        try {
                            saveImg(Crop.getOutput(data));
                        } catch (IOException e) {
                            RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err4" , 0 , 0);
                        }
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Decodes the Uri with a bound of 800 for head mode and 2048 for chat mode, rotates it, builds
     * a small and a big bitmap, writes both and reports. Each return path sends one callback; a
     * thrown IOException goes to the caller, which sends err4.
     */
    public static void saveImg(Uri resultUri) throws IOException {
        float maxSize = 800;
        // The backing file is needed for its orientation, which getBitmapDegree reads below.
        File existingFile = BitmapUtil.getFileFromOriginUri(BaseActivity.current.getApplicationContext(), resultUri);
        if(picType == 1) maxSize = 800;
        else if(picType == 2) maxSize = 2048;
        else {
            Log.e("showPhotoPicker" , "pic type error: " + picType);
            RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err2" , 0 , 0);
            return;
        }
        //then resize
        Bitmap bit = BitmapUtil.getBitmapFormUri(BaseActivity.current, resultUri, maxSize);
        if(null == bit || bit.getWidth() == 0 || bit.getHeight() == 0) {
            Log.d("showPhotoPicker" , "photoBmp is null or zero size");
            RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err10" , 0 , 0);
        } else {
            // fix degree
            int degree = BitmapUtil.getBitmapDegree(existingFile.getAbsolutePath());
            // Rotation runs before scaling, so the size calculations use the upright width and
            // height.
            bit = BitmapUtil.rotateBitmapByDegree(bit , degree);
            Bitmap reSizedBitmap;
            Bitmap bigSizedBitmap;
            if(picType == 1) {
                // do resize icon, never larger than the source
                int min = Math.min(bit.getWidth() , bit.getHeight());
                int realTargetSize = Math.min(targetSize , min);
                int realTargetBigSize = Math.min(targetBigSize , min);
                reSizedBitmap = Bitmap.createScaledBitmap(bit , realTargetSize , realTargetSize , true);
                bigSizedBitmap = Bitmap.createScaledBitmap(bit , realTargetBigSize , realTargetBigSize , true);
            } else if(picType == 2) {
                int width = bit.getWidth();
                int height = bit.getHeight();
                // The longer edge gets the target and the other edge follows the ratio, floored.
                // For example, 3000x2000 (ratio 1.5) with sizes 400 and 2000 gives 400x266 and
                // 2000x1333, and 1000x2000 (ratio 0.5) gives 200x400 and 1000x2000. A square
                // source takes the else branch.
                double ratio = (double)width / (double)height;
                int finalWidth , finalHeight;
                if(width > height) {
                    finalWidth = maxChatPicSize;
                    finalHeight = (int)Math.floor((double)maxChatPicSize / ratio);
                    reSizedBitmap = Bitmap.createScaledBitmap(bit , finalWidth , finalHeight , false);
                    // big size
                    finalWidth = maxChatPicBigSize;
                    finalHeight = (int)Math.floor((double)maxChatPicBigSize / ratio);
                    bigSizedBitmap = Bitmap.createScaledBitmap(bit , finalWidth , finalHeight , false);
                } else {
                    finalHeight = maxChatPicSize;
                    finalWidth = (int)Math.floor((double)maxChatPicSize * ratio);
                    reSizedBitmap = Bitmap.createScaledBitmap(bit , finalWidth , finalHeight , false);
                    // big size
                    finalHeight = maxChatPicBigSize;
                    finalWidth = (int)Math.floor((double)maxChatPicBigSize * ratio);
                    bigSizedBitmap = Bitmap.createScaledBitmap(bit , finalWidth , finalHeight , false);
                }
            } else {
                Log.e("showPhotoPicker" , "pic type error: " + picType);
                RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err2" , 0 , 0);
                return;
            }
            // Both outputs are checked before anything is written, so a failure of either writes
            // nothing: err11 for the small bitmap, err12 for the big one.
            if(null == reSizedBitmap || reSizedBitmap.getWidth() == 0 || reSizedBitmap.getHeight() == 0) {
                Log.d("showPhotoPicker" , "reSizedBitmap is null or zero size");
                RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err11" , 0 , 0);
            } else {
                if(null == bigSizedBitmap || bigSizedBitmap.getWidth() == 0 || bigSizedBitmap.getHeight() == 0) {
                    Log.d("showPhotoPicker" , "bigSizedBitmap is null or zero size");
                    RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err12" , 0 , 0);
                } else {
                    // Both files use fixed names, so each save overwrites the previous icon pair.
                    String SD_IMG_DIR_PATH = BaseActivity.current.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                    // save to SD CARD
                    String iconSaveResult = savePhotoToSDCard(reSizedBitmap, SD_IMG_DIR_PATH, "world_battle_head_icon");
                    String bigIconSaveResult = savePhotoToSDCard(bigSizedBitmap, SD_IMG_DIR_PATH, "world_battle_head_icon_big");
                    // A "-1" from either save retries both in the external cache dir; if that also
                    // gives "-1", err13 reports the cache dir path.
                    if(iconSaveResult.equals("-1") || bigIconSaveResult.equals("-1")) {
                        String SD_IMG_DIR_PATH2 = BaseActivity.current.getApplicationContext().getExternalCacheDir().getAbsolutePath();
                        iconSaveResult = savePhotoToSDCard(reSizedBitmap, SD_IMG_DIR_PATH2, "world_battle_head_icon");
                        bigIconSaveResult = savePhotoToSDCard(bigSizedBitmap, SD_IMG_DIR_PATH2, "world_battle_head_icon_big");
                        if(iconSaveResult.equals("-1") || bigIconSaveResult.equals("-1")) {
                            Log.d("showPhotoPicker", "pic save to sd card file error");
                            RGAndroidUnityHelper.savedLocalHeadPathCallBack("", "", "err13", 0, 0 , SD_IMG_DIR_PATH2);
                            return;
                        }
                    }

                    // These checks run after the retry, so the codes come from the last attempt;
                    // "-2" from either file gives err14.
                    if(iconSaveResult.equals("-2") || bigIconSaveResult.equals("-2")) {
                        Log.d("showPhotoPicker" , "pic save to sd card io error");
                        RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err14" , 0 , 0);
                        return;
                    }

                    // An "Exception:" result carries the exception message, which is passed on
                    // with err15; the small file's result is checked first.
                    if(iconSaveResult.startsWith("Exception:")) {
                        Log.d("showPhotoPicker" , "pic save to sd card exception");
                        RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err15" , 0 , 0 , iconSaveResult);
                        return;
                    }

                    if(bigIconSaveResult.startsWith("Exception:")) {
                        Log.d("showPhotoPicker" , "pic save to sd card exception");
                        RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err15" , 0 , 0 , bigIconSaveResult);
                        return;
                    }

                    File reSizedFile = new File(iconSaveResult);
                    File bigSizedFile = new File(bigIconSaveResult);

                    // Success reports both absolute paths with the small bitmap's width and
                    // height; the big bitmap's size is not reported.
                    if(reSizedFile.exists() && bigSizedFile.exists()) {
                        // add a pic with specific data
                        RGAndroidUnityHelper.savedLocalHeadPathCallBack(iconSaveResult, bigIconSaveResult, "success", reSizedBitmap.getWidth(), reSizedBitmap.getHeight());
                    } else {
                        Log.d("showPhotoPicker" , "gen icon file fail");
                        RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err9" , 0 , 0);
                    }

                }
            }
        }
    }

    /**
     * Handles a capture that returns its bitmap in the "data" extra. It scales the bitmap to a
     * targetSize square, writes worldbattle.jpg into the cache dir and reports only that path,
     * with zero dimensions. Null extras send nothing, and any exception is printed without a
     * callback.
     */
    public static void getBitmapfromIntent(Intent data) {
        Bundle extras = data.getExtras();
        Bitmap photoBmp=null;
        if (extras != null) {
            try {
                photoBmp = (Bitmap) extras.get("data");
                // compress it
                Bitmap reSizedBitmap = Bitmap.createScaledBitmap(photoBmp , targetSize , targetSize , false);
                BitmapUtil.saveMyBitmap(reSizedBitmap , BaseActivity.current.getApplicationContext().getCacheDir().getAbsolutePath(), "/worldbattle.jpg");
                String path = BaseActivity.current.getApplicationContext().getCacheDir().getAbsolutePath()+ "/worldbattle.jpg";

                File iconFile = new File(path);
                if(iconFile.exists()) {
                    // add a pic with specific path
                    RGAndroidUnityHelper.savedLocalHeadPathCallBack(path , "" , "success" , 0 , 0);
                } else {
                    Log.d("showPhotoPicker" , "path is not find");
                    RGAndroidUnityHelper.savedLocalHeadPathCallBack("" , "" , "err2" , 0 , 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // returns the file path, "-1" if the file can't be opened, "-2" on IO error, "Exception:..." otherwise
    public static String savePhotoToSDCard(Bitmap photoBitmap, String path, String photoName){
        FileOutputStream fileOutputStream = null;
        String saveResult = "";
        if (checkSDCardAvailable()) {
            File dir = new File(path);
            if (!dir.exists()){
                // A failed mkdirs is ignored here; it shows up as FileNotFoundException when the
                // stream opens, which returns "-1".
                dir.mkdirs();
            }
            File photoFile = new File(path, photoName + ".jpg"); //in fact, it MUSTBE .jpg , not .png
            saveResult = photoFile.getAbsolutePath();
            try {
                fileOutputStream = new FileOutputStream(photoFile);
                if (photoBitmap != null) {
                    // For example, chat mode's 0.9 gives quality 90 and head mode's 1.0 gives 100.
                    int quality = (int)Math.floor(compressScale * 100);
                    if (photoBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream)) {
                        fileOutputStream.flush();
                        if (photoFile.exists()){
                            Log.d("showPhotoPicker","gen file success!");
                        } else{
                            Log.d("showPhotoPicker","gen file fail!");
                        }
                        Log.d("showPhotoPicker", "savePhotoToSDCard: flush success");
                    } else {
                        Log.d("showPhotoPicker", "savePhotoToSDCard: compress is error!!!");
                        // A failed compress leaves a broken file: it is removed and reported as
                        // an IO error. A null bitmap still returns the file path.
                        photoFile.delete();
                        saveResult = "-2";
                        return saveResult;
                    }
                } else {
                    Log.d("showPhotoPicker", "savePhotoToSDCard: photoBitmap is null!!!");
                    return saveResult;
                }
            } catch (FileNotFoundException e) {
                // Each failure deletes the file, so no partially written image is left under the
                // fixed name.
                photoFile.delete();
                e.printStackTrace();
                saveResult = "-1";
                return saveResult;
            } catch (IOException e) {
                photoFile.delete();
                e.printStackTrace();
                saveResult = "-2";
                return saveResult;
            } catch (Exception e) {
                photoFile.delete();
                e.printStackTrace();
                saveResult = "Exception:" + e.getMessage();
                return saveResult;
            } finally {
                try {
                    // Catching Throwable also absorbs the NullPointerException that occurs when
                    // the constructor threw and the stream was never opened.
                    fileOutputStream.close();
                } catch (Throwable e){
                    e.printStackTrace();
                }
            }
        } else {
            return "";
        }
        return saveResult;
    }

    /**
     * Reports whether the device declares the FEATURE_CAMERA system feature.
     */
    private static boolean checkCameraHardware() {
        if (BaseActivity.current.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    public static boolean checkSDCardAvailable(){
        return true;
    }
    public static boolean canUseExternalDir() {
        return true;
    }

    /**
     * Passes the Uri as a string extra under "image_uri" and starts the preview from
     * BaseActivity.current.
     */
    public static void showPreview(Uri selectedImage) {
        Intent intent = new Intent(BaseActivity.current , PreviewImageActivity.class);
        intent.putExtra("image_uri" , selectedImage.toString());
        BaseActivity.current.startActivity(intent);
    }
}
