/*
 * Drives RGNativeEditText's static API and checks both the EditText it lays over the activity's
 * content and the callbacks it sends to a Listener. onUnityThread runs the calls on a separate
 * thread named UnityMain, waits for it, and then idles the main looper. That way, view work posted
 * by the static calls is done before the assertions. Beyond layout, text, selection, focus,
 * keyboard and sends, the tests pin the revision counters. Text and selection revisions move only
 * on real changes, and they keep counting across destroy and create. A send within 100 ms of the
 * last one is dropped.
 */
package com.velvatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.velvatro.UnityLog;
import com.velvatro.gp.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job 33 (native text field), driven as Unity drives it: static calls from its own thread, a listener proxy. */
@RunWith(RobolectricTestRunner.class)
public class RGNativeEditTextTest {

    /**
     * Records each callback as a short string in arrival order, so tests can look for one event or
     * compare the whole send sequence; the revisions passed in are ignored.
     */
    static class UnityListener implements RGNativeEditText.Listener {
        final List<String> events = new ArrayList<>();

        public void onTextChanged(String text, long rev) { events.add("text " + text); }

        public void onSelectionChanged(int start, int end, long rev) { events.add("selection " + start + "-" + end); }

        public void onFocusChanged(boolean focused, long rev) { events.add("focus " + focused); }

        public void onSend(String text, long rev) { events.add("send " + text); }

        public void onKeyboardBack(long rev) { events.add("back"); }

        /**
         * Keeps only the send entries, in the order they came.
         */
        List<String> sends() {
            List<String> sends = new ArrayList<>();
            for (String e : events) {
                if (e.startsWith("send ")) sends.add(e);
            }
            return sends;
        }
    }

    /**
     * join makes every call finish first; idle then runs what those calls posted to the main
     * thread.
     */
    private static void onUnityThread(Runnable calls) throws InterruptedException {
        Thread unity = new Thread(calls, "UnityMain");
        unity.start();
        unity.join();
        UnityLog.idle();
    }

    /**
     * Expects the field's overlay to be the last child of the content view, with the EditText as
     * its first child.
     */
    private static EditText editor(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return (EditText) overlay.getChildAt(0);
    }

    @Test
    public void unityCreatesShowsEditsSendsAndDestroysTheField() throws Exception {
        AppActivity activity = UnityLog.start();
        UnityListener unity = new UnityListener();
        onUnityThread(() -> {
            RGNativeEditText.create(activity);
            RGNativeEditText.setListener(unity);
            // The four numbers become left margin, top margin, width and height, as checked below.
            RGNativeEditText.setRect(10, 20, 300, 80);
            // Checked below: Color.RED becomes the text colour and the third of the last four
            // numbers, 3, the right padding.
            RGNativeEditText.configure(8, 2, 18f, Color.RED, Color.BLUE, 1, 2, 3, 4);
            RGNativeEditText.show();
            RGNativeEditText.focusAndShowKeyboard();
            RGNativeEditText.setText("hello world");
        });
        EditText editor = editor(activity);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        assertTrue(RGNativeEditText.isCreated());
        assertTrue(RGNativeEditText.isShown());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) editor.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(300, lp.width);
        assertEquals(80, lp.height);
        assertEquals(Color.RED, editor.getCurrentTextColor());
        assertEquals(3, editor.getPaddingRight());
        // "hello world" comes back as the 8 characters "hello wo", matching the 8 passed first to
        // configure, and the listener hears the shortened text.
        assertEquals("hello wo", RGNativeEditText.getText());
        assertTrue(RGNativeEditText.isFocused());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertTrue(unity.events.contains("focus true"));
        assertTrue(unity.events.contains("text hello wo"));

        onUnityThread(() -> {
            // The selection 0-5 covers "hello", and insertText replaces it, giving "bye wo".
            RGNativeEditText.setSelection(0, 5);
            RGNativeEditText.insertText("bye");
        });
        assertTrue(unity.events.contains("selection 0-5"));
        assertEquals("bye wo", RGNativeEditText.getText());

        // The SEND action reports the current text once.
        editor.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(List.of("send bye wo"), unity.sends());
        // Back is reported on key up only; the down event alone adds nothing.
        editor.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(unity.events.contains("back"));
        editor.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(unity.events.contains("back"));

        // hide hides the view and the keyboard and drops focus, and the last event the listener
        // gets is focus false.
        onUnityThread(RGNativeEditText::hide);
        assertFalse(RGNativeEditText.isShown());
        assertFalse(RGNativeEditText.isFocused());
        assertEquals(View.GONE, editor.getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals("focus false", unity.events.get(unity.events.size() - 1));

        // The overlay is kept before destroy, so the test can check that it was detached from the
        // content view.
        View overlay = (View) editor.getParent();
        onUnityThread(RGNativeEditText::destroy);
        assertFalse(RGNativeEditText.isCreated());
        assertNull(overlay.getParent());
    }

    @Test
    public void aListenerSetBeforeCreateHearsTheField() throws Exception {
        AppActivity activity = UnityLog.start();
        UnityListener unity = new UnityListener();
        onUnityThread(() -> {
            // A listener set before create still receives the field's events.
            RGNativeEditText.setListener(unity);
            RGNativeEditText.create(activity);
            RGNativeEditText.setText("hi");
        });
        assertTrue(unity.events.contains("text hi"));
        RGNativeEditText.destroy();
    }

    @Test
    public void revisionsMoveOnlyOnChangesAndKeepGrowingAcrossRecreate() {
        AppActivity activity = UnityLog.start();
        // This test calls the static API on the test thread itself, with no separate thread.
        RGNativeEditText.create(activity);
        RGNativeEditText.setText("abcdef");
        RGNativeEditText.setSelection(6, 6);
        long text = RGNativeEditText.getTextRevision();
        long selection = RGNativeEditText.getSelectionRevision();

        // Setting the same text again leaves the text revision where it was.
        RGNativeEditText.setText("abcdef");
        assertEquals(text, RGNativeEditText.getTextRevision());
        // Same text with a new selection moves only the selection revision; end 9 is clamped to
        // the length, 6.
        RGNativeEditText.setTextAndSelection("abcdef", 1, 9);
        assertEquals(text, RGNativeEditText.getTextRevision());
        assertTrue(RGNativeEditText.getSelectionRevision() > selection);
        assertEquals(1, RGNativeEditText.getSelectionStart());
        assertEquals(6, RGNativeEditText.getSelectionEnd());
        // A negative start is clamped to 0.
        RGNativeEditText.setSelection(-2, 3);
        assertEquals(0, RGNativeEditText.getSelectionStart());

        RGNativeEditText.setSelection(6, 6);
        // A real change moves the text revision by exactly one, and the caret at 6 is clamped to
        // the new length, 2.
        RGNativeEditText.setText("xy");
        assertEquals(text + 1, RGNativeEditText.getTextRevision());
        assertEquals(2, RGNativeEditText.getSelectionStart());

        RGNativeEditText.destroy();
        // The text "xy" survives destroy and create, and the next change gives text + 2, so the
        // counter is not reset.
        RGNativeEditText.create(activity);
        assertEquals("xy", RGNativeEditText.getText());
        RGNativeEditText.setText("z");
        assertEquals(text + 2, RGNativeEditText.getTextRevision());
        RGNativeEditText.destroy();
    }

    @Test
    public void oneEnterSendsOnceAndSendsWithin100msAreDropped() {
        AppActivity activity = UnityLog.start();
        UnityListener unity = new UnityListener();
        RGNativeEditText.create(activity);
        RGNativeEditText.setListener(unity);
        RGNativeEditText.setText("hi");
        RGNativeEditText.setSelection(2, 2);
        EditText editor = editor(activity);
        EditorInfo info = new EditorInfo();
        // Filling info must give SEND as the action with the no-enter-action flag clear, so the
        // keyboard shows a send key.
        InputConnection ic = editor.onCreateInputConnection(info);
        assertEquals(EditorInfo.IME_ACTION_SEND, info.imeOptions & EditorInfo.IME_MASK_ACTION);
        assertEquals(0, info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        long sends = RGNativeEditText.getSendRevision();

        // SEND and DONE at the same moment count as one send; DONE falls within 100 ms and is
        // dropped.
        editor.onEditorAction(EditorInfo.IME_ACTION_SEND);
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(sends + 1, RGNativeEditText.getSendRevision());

        // After 100 ms, committing "!\n" adds only "!" to the text and turns the newline into a
        // send of "hi!".
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ic.commitText("!\n", 1);
        assertEquals("hi!", RGNativeEditText.getText());

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Another 100 ms on, the Enter key sends once more and adds no text.
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("hi!", RGNativeEditText.getText());

        // GO arrives 99 ms after that send and is dropped, which leaves three sends in all.
        ShadowLooper.idleMainLooper(99, TimeUnit.MILLISECONDS);
        editor.onEditorAction(EditorInfo.IME_ACTION_GO);

        assertEquals(sends + 3, RGNativeEditText.getSendRevision());
        assertEquals(List.of("send hi", "send hi!", "send hi!"), unity.sends());
        RGNativeEditText.destroy();
    }
}
