package com.velvatro.util.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

/**
 * The dialogs of the permission flow. The message is also the tag that PermissionSupervisor
 * matches when the confirm button is pressed.
 */
public class PermissionHelper {

    /**
     * showCancel adds a cancel button. The confirm button reports msg to
     * PermissionSupervisor.onInfoDialogConfirm and, with openSettings, opens this app's settings
     * page. The listener, when not null, runs after the cancel button only: after confirm the
     * request it would end is still waiting for the system's answer.
     */
    public static void showPermissionDialog(final Activity parent, final String title, final String msg,
                                            final boolean showCancel, final View.OnClickListener listener,
                                            final boolean openSettings) {
        if (parent == null || parent.isFinishing()) {
            return;
        }
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionSupervisor.getInstance().onInfoDialogConfirm(msg == null ? "" : msg);
                        if (openSettings) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + parent.getPackageName()));
                            parent.startActivity(intent);
                        }
                    }
                });
                if (showCancel) {
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyListener(dialog, which, listener);
                        }
                    });
                }
                builder.show();
            }
        });
    }

    private static void notifyListener(DialogInterface dialog, int which, View.OnClickListener listener) {
        if (listener != null) {
            listener.onClick(((AlertDialog) dialog).getButton(which));
        }
    }
}
