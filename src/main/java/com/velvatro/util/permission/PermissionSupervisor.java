/*
 * Runs one runtime-permission request at a time, through a singleton that holds the host activity
 * and the current PermissionBase. requestPermission picks the first step: the info dialog, the
 * manual dialog, or ending the request at once. onInfoDialogConfirm, given the tag of the
 * confirmed dialog, records a shared-preference flag and asks the system.
 * onRequestPermissionsResult then calls onRequestSucess or shows the manual or explain dialog.
 * Each PermissionBase subclass carries its permission list, request code, preference key and
 * dialog texts, and overrides onRequestSucess to clear the current request and then run the action
 * the permission guards.
 */
package com.velvatro.util.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.velvatro.BaseActivity;
import com.velvatro.app.main.R;
import com.velvatro.util.RGCommonUtil;
import com.velvatro.util.SharePreferenceUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class PermissionSupervisor {
    /**
     * Permission lists the subclasses pass to the rationale check and the system request; with an
     * empty array, shouldShowRequestPermissionRationale returns false and isPermissionsAvaiable
     * returns true.
     */
    private static String[] PERMISSIONS_LORD_PORTRAIT = new String[0];

    private static String[] PERMISSIONS_IMAGE_PICKER = new String[0];

    private static String[] PERMISSIONS_SAVE_CAPTURE = new String[0];

    /**
     * Request codes compared with the code given to onRequestPermissionsResult;
     * ImagePickerPermission and LordPortraitPermission share this one.
     */
    private static final int REQUEST_CODE_LORD_PORTRAIT = 0x1007;

    private static final int REQUEST_SAVE_CAPTURE = 0x1008;

    /**
     * Shared-preference keys that actualGetPermissions sets to true; once a key is set and no
     * rationale is wanted, requestPermission skips the info dialog and ends the request.
     */
    private static final String REQUESTED_SAVE_CAPTURE = "PERMISSIONS_CAPTURE_REQUESTED";

    private static final String REQUESTED_SP_KEY_LORD_PORTRAIT =
            "PERMISSIONS_LORD_PORTRAIT_REQUESTED";


    /**
     * Dialog message identifiers, passed as the message to PermissionHelper.showPermissionDialog
     * and matched against the tag given to onInfoDialogConfirm; SaveCaptureImage reuses all three.
     */
    private static final String LANG_INFO_LORD_PORTRAIT = "2100017";
    private static final String LANG_EXPLAIN_LORD_PORTRAIT = "2100018";
    private static final String LANG_MANUAL_LORD_PORTRAIT = "2100019";



    /**
     * Created lazily on first getInstance; setMainActivity must be called before
     * requestPermission, because the preference lookup and rationale checks dereference
     * mainActivity.
     */
    private static PermissionSupervisor instance;
    private Activity mainActivity = null;
    /**
     * The one request in progress; requestPermission replaces it, and onRequestOver or
     * onRequestSucess sets it back to null.
     */
    private PermissionBase permissionBase = null;

    public static PermissionSupervisor getInstance() {
        if(instance == null) {
            instance = new PermissionSupervisor();
        }
        return instance;
    }

    public void setMainActivity(Activity activity) {
        this.mainActivity = activity;
    }

    /**
     * Shows the info dialog when the system wants a rationale or the preference key was never set,
     * then waits for onInfoDialogConfirm; if the key is set and no rationale is wanted, it shows
     * the manual dialog only when showdialog is true and ends the request.
     */
    public void requestPermission(PermissionBase request, boolean showdialog) {
        // An unfinished earlier request is only logged and then overwritten.
        if(permissionBase != null) {
            Log.d(PermissionBase.class.getSimpleName(), "permissionBase is not null in requestPermission()");
        }

        permissionBase = request;

        // With no parent activity no dialog can be shown, so the request stays stored but nothing
        // else happens.
        if(permissionBase.dialogParent == null) {
            Log.d(PermissionBase.class.getSimpleName(), "dialogParent is null in requestPermission()");
            return;
        }

        if(permissionBase.shouldShowRequestPermissionRationale()) {
            permissionBase.showInfoDialog();
        } else if (SharePreferenceUtil
                .getSharePreferenceBoolean(mainActivity.getApplicationContext(),
                        permissionBase.requestedSharePreferenceKey, false)) {
            if(showdialog) {
                permissionBase.showManualDialog();
            }
            permissionBase.onRequestOver();
        } else {
            permissionBase.showInfoDialog();
        }
    }

    /**
     * tag must be non-null; an empty tag is ignored, and only the current request's info or
     * explain tag starts the system prompt.
     */
    public void onInfoDialogConfirm(String tag) {
        if(tag.isEmpty()){
            return;
        }
        if(permissionBase != null && (tag.equals(permissionBase.langInfo)
                || tag.equals(permissionBase.langExplain))) {
            permissionBase.actualGetPermissions();
        }
    }

    /**
     * Codes other than the current request's are ignored; only results[0] is read, so the first
     * permission decides, and an empty results array counts as a denial.
     */
    public void onRequestPermissionsResult(int requestcode, String[] permissions, int[] results) {
        if(permissionBase == null) {
            Log.d(PermissionSupervisor.class.getSimpleName(),
                    "permissionBase is null in onRequestPermissionsResult()");
            return;
        }

        if(requestcode == permissionBase.requestCode) {
            if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                permissionBase.onRequestSucess();
            } else {
                // A denial with no rationale wanted shows the manual dialog and ends the request;
                // otherwise the explain dialog is shown, and its click listener ends the request.
                if (!permissionBase.shouldShowRequestPermissionRationale()) {
                    permissionBase.showManualDialog();
                    permissionBase.onRequestOver();
                } else {
                    permissionBase.showExplainDialog();
                }
            }
        }
    }


    /**
     * Returns true when no activity is set or the list is empty; otherwise stops at the first
     * permission that is not granted, for example returning false for a list whose first entry is
     * denied.
     */
    public boolean isPermissionsAvaiable(String[] perlist) {
        if(mainActivity == null) {
            return true;
        }
        boolean permissionAviable = true;
        for(String p:perlist) {
            if(ActivityCompat.checkSelfPermission(mainActivity, p)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionAviable = false;
                break;
            }
        }
        return permissionAviable;
    }


    /**
     * Bypasses requestPermission: it builds a LordPortraitPermission, runs its success action at
     * once, and returns true.
     */
    public boolean checkLordPortraitPermissions(Activity attahed) {

        new LordPortraitPermission(attahed).onRequestSucess();
        return true;

    }

    /**
     * Sets the main activity from BaseActivity.current rather than from the argument, and returns
     * false.
     */
    public boolean requestSavePermissions(Activity activity,String imgpath) {
        setMainActivity(BaseActivity.current);
        return false;
    }

    public boolean requestStoragePermissions(Activity activity) {
        return false;
    }

    /**
     * Inner class, so every instance reads and clears the enclosing singleton's permissionBase and
     * checks against its mainActivity; subclass constructors fill every field.
     */
    public abstract class PermissionBase {
        protected Activity dialogParent;

        protected String[] permissions;

        protected int requestCode;

        protected String requestedSharePreferenceKey;

        protected String langInfo;
        protected String langExplain;
        protected String langManual;

        /**
         * True as soon as any listed permission wants a rationale; the check uses mainActivity,
         * not dialogParent.
         */
        protected boolean shouldShowRequestPermissionRationale() {
            for(String p:permissions) {
                if(ActivityCompat
                        .shouldShowRequestPermissionRationale(mainActivity,p)) {
                    return true;
                }
            }
            return false;
        }


        protected void showInfoDialog(){
            // The title comes from BaseActivity.current's resources, so that activity must be
            // non-null whenever a dialog is shown.
            String title = BaseActivity.current.getResources().getString(R.string.Key_2100021);
            PermissionHelper.showPermissionDialog(dialogParent, title, langInfo, true, null, false);
        }


        protected void showExplainDialog() {
            String title = BaseActivity.current.getResources().getString(R.string.Key_2100021);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRequestOver();
                }
            };
            PermissionHelper.showPermissionDialog(dialogParent, title, langExplain, true, listener, false);
        }

        protected void showManualDialog() {
            String title = BaseActivity.current.getResources().getString(R.string.Key_2100022);
            PermissionHelper.showPermissionDialog(dialogParent, title, langManual, false, null, true);
        }

        protected void actualGetPermissions() {
            // The flag is written before the prompt, so a later requestPermission treats the
            // permission as already asked even if no result arrives.
            SharePreferenceUtil.setPreferenceBoolean(mainActivity.getApplicationContext(),requestedSharePreferenceKey,true);
            ActivityCompat.requestPermissions(dialogParent, permissions, requestCode);
        }

        /**
         * Clearing the current request lets a new one start and makes onRequestPermissionsResult
         * ignore late callbacks.
         */
        public void onRequestOver() {
            permissionBase = null;
        }

        public void onRequestSucess() {
            permissionBase = null;
        }


    }


    /**
     * Uses the same code, permissions, preference key and texts as LordPortraitPermission, so both
     * share one already-asked flag.
     */
    public class ImagePickerPermission extends PermissionBase {

        public ImagePickerPermission(Activity activity) {
            super();
            requestCode = REQUEST_CODE_LORD_PORTRAIT;
            permissions = PERMISSIONS_LORD_PORTRAIT;
            requestedSharePreferenceKey = REQUESTED_SP_KEY_LORD_PORTRAIT;
            langInfo = LANG_INFO_LORD_PORTRAIT;
            langExplain = LANG_EXPLAIN_LORD_PORTRAIT;
            langManual = LANG_MANUAL_LORD_PORTRAIT;
            dialogParent = activity;
        }

        /**
         * Opens image selection; if that throws with a non-empty message, the message is shown as
         * a long toast posted to BaseActivity.current's UI thread.
         */
        @Override
        public void onRequestSucess() {
            super.onRequestOver();
            try {
                RGCommonUtil.showSelectImageForHead(100, 450, (float) 0.35);
            } catch (Exception e) {
                final String text = e.getMessage();
                if(text != null && !text.equals("")) {

                    BaseActivity.current.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BaseActivity.current.getApplicationContext(), text, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

        }
    }

    public class LordPortraitPermission extends PermissionBase {

        public LordPortraitPermission(Activity activity) {
            super();
            requestCode = REQUEST_CODE_LORD_PORTRAIT;
            permissions = PERMISSIONS_LORD_PORTRAIT;
            requestedSharePreferenceKey = REQUESTED_SP_KEY_LORD_PORTRAIT;
            langInfo = LANG_INFO_LORD_PORTRAIT;
            langExplain = LANG_EXPLAIN_LORD_PORTRAIT;
            langManual = LANG_MANUAL_LORD_PORTRAIT;
            dialogParent = activity;
        }

        /**
         * Starts the camera with result code RGCommonUtil.TAKE_PICTURE. When the external dir can
         * be used, the output is a fixed file in the app's Pictures dir, exposed through the
         * package name plus ".fileprovider" authority; otherwise no output extra is set.
         */
        @Override
        public void onRequestSucess() {
            super.onRequestOver();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (RGCommonUtil.canUseExternalDir()) {
                String path = BaseActivity.current
                        .getApplicationContext()
                        .getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        + "/worldbattle.jpg";
                File file = new File(path);
                intent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(
                                BaseActivity.current.getApplicationContext(),
                                BaseActivity.current.getPackageName()
                                        + ".fileprovider", file));
            }
            dialogParent.startActivityForResult(intent, RGCommonUtil.TAKE_PICTURE);
        }

    }


    public class SaveCaptureImage extends PermissionBase {

        /**
         * Path of the image file to publish, set by the constructor.
         */
        String imgpath ="";


        public SaveCaptureImage(Activity activity,String imgpath) {
            super();
            requestCode = REQUEST_SAVE_CAPTURE;
            permissions = PERMISSIONS_SAVE_CAPTURE;
            requestedSharePreferenceKey = REQUESTED_SAVE_CAPTURE;
            langInfo = LANG_INFO_LORD_PORTRAIT;
            langExplain = LANG_EXPLAIN_LORD_PORTRAIT;
            langManual = LANG_MANUAL_LORD_PORTRAIT;
            dialogParent = activity;
            this.imgpath = imgpath;

        }

        /**
         * Inserts the file into MediaStore images, then has the media scanner index it and
         * broadcasts a scan intent with the resulting URI; a missing file only prints the stack
         * trace, and the scan and toast still run.
         */
        @Override
        public void onRequestSucess() {
            super.onRequestOver();
            try {
                MediaStore.Images.Media.insertImage(dialogParent.getContentResolver(),
                        imgpath, "topwar_screenshot.jpg", null);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            MediaScannerConnection.scanFile(dialogParent,
                    new String[]{imgpath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(uri);
                        dialogParent.sendBroadcast(mediaScanIntent);
                    }
                });

            RGCommonUtil.showToast(BaseActivity.current.getResources().getString(R.string.crop__saving));
        }

    }

}
