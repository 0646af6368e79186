/*
 * Checks that copyToPasteboard puts the given text on the system clipboard, as the first item of
 * the primary clip.
 */
package com.velvatro.util;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Clipboard. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    @Test
    public void copyToPasteboardPutsTheTextOnTheClipboard() {
        AppActivity activity = UnityLog.start();

        RGAndroidUnityHelper.copyToPasteboard("invite code 42");
        // The clipboard is read only after UnityLog.idle, so the copy does not have to finish
        // within the call itself.
        UnityLog.idle();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
