/*
 * Hosts one native text field over an activity's content so callers on any thread can drive text
 * input through static calls. create adds a full-window FrameLayout overlay to the activity and
 * puts a NativeEditor inside it; setRect, show, focusAndShowKeyboard and the styling setters then
 * act on that editor. Every public mutating call reaches the views through runOnUiThread, while
 * the view callbacks write volatile cached fields that the getters return from any thread without
 * touching views. Each kind of event bumps its own AtomicLong revision and is forwarded to the
 * optional Listener, so a poller can detect changes by comparing revisions. Editor operations made
 * before create or after destroy find editor null and do nothing.
 */
package com.velvatro.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.concurrent.atomic.AtomicLong;

public final class RGNativeEditText {
    /**
     * Callbacks are invoked from the editor's own view callbacks on the main thread, each with the
     * revision just taken from its matching counter, so a receiver can order or deduplicate
     * events.
     */
    public interface Listener {
        void onTextChanged(@NonNull String text, long rev);

        void onSelectionChanged(int selectionStart, int selectionEnd, long rev);

        void onFocusChanged(boolean focused, long rev);

        void onSend(@NonNull String text, long rev);

        void onKeyboardBack(long rev);
    }

    /**
     * Bound to the main looper so runnables posted from background threads touch views on the UI
     * thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * This state is mutated only on the main thread through runOnUiThread; being static, there is
     * one overlay and one editor per process, bound to the last activity passed to create.
     */
    private static Activity activity;
    private static FrameLayout overlay;
    private static NativeEditor editor;
    private static Listener listener;
    private static ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    /**
     * Snapshots written by the editor's callbacks and the keyboard listeners on the main thread;
     * volatile so the public getters can return them from any thread without posting.
     */
    private static volatile boolean cachedFocused;
    private static volatile boolean cachedKeyboardVisible;
    private static volatile boolean cachedEditorVisible;
    private static volatile int cachedKeyboardHeightPx;
    private static volatile String cachedText = "";
    private static volatile int cachedSelectionStart;
    private static volatile int cachedSelectionEnd;
    /**
     * Starts at 1 because an empty editor still shows one line; refreshLineMetricsCache keeps it
     * at 1 or more.
     */
    private static volatile int cachedLineCount = 1;
    private static volatile int cachedLineHeightPx;
    private static volatile boolean created;

    /**
     * One counter per event kind, only ever incremented and not reset by destroy, so a value a
     * poller saw before recreation stays comparable afterwards.
     */
    private static final AtomicLong textRevision = new AtomicLong();
    private static final AtomicLong selectionRevision = new AtomicLong();
    private static final AtomicLong sendRevision = new AtomicLong();
    private static final AtomicLong focusRevision = new AtomicLong();
    private static final AtomicLong keyboardBackRevision = new AtomicLong();

    private RGNativeEditText() {
    }

    /**
     * Repeats for the same activity with a live editor return early; a different activity tears
     * down the old overlay first and builds a fresh one. A null activity is ignored.
     */
    public static void create(@Nullable Activity hostActivity) {
        if (hostActivity == null) {
            return;
        }
        runOnUiThread(() -> {
            if (created && activity == hostActivity && editor != null) {
                return;
            }
            // Teardown runs before activity is reassigned so the old overlay and its listeners are
            // removed from the old window. Unity's listener, which may be set before create, stays.
            Listener keptListener = listener;
            // destroyOnUiThread nulls listener, which is why it is copied into keptListener and
            // put back afterwards.
            destroyOnUiThread();
            listener = keptListener;
            activity = hostActivity;

            overlay = new FrameLayout(hostActivity);
            overlay.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            overlay.setClipChildren(false);
            overlay.setClipToPadding(false);
            // Not clickable, so the overlay does not consume touches outside the editor; focusable
            // so clearFocusAndHideKeyboard can move focus onto it.
            overlay.setClickable(false);
            overlay.setFocusable(true);
            overlay.setFocusableInTouchMode(true);
            ViewGroup.LayoutParams overlayLayoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // addContentView layers the overlay above the activity's existing content, filling the
            // window.
            hostActivity.addContentView(overlay, overlayLayoutParams);

            editor = new NativeEditor(hostActivity);
            // The activity's direction is read only here, so the editor keeps the direction it had
            // at creation.
            applyEditorDirection(hostActivity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
            // The editor starts hidden as a 1x1 view in the top-left corner; setRect and then show
            // or focusAndShowKeyboard must follow to place and reveal it.
            editor.setVisibility(View.GONE);
            cachedEditorVisible = false;
            FrameLayout.LayoutParams editorLayoutParams = new FrameLayout.LayoutParams(1, 1);
            editorLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            overlay.addView(editor, editorLayoutParams);
            // Must run after overlay is assigned, since installKeyboardVisibilityListener returns
            // early when overlay is null.
            installKeyboardVisibilityListener();
            created = true;
        });
    }

    public static void destroy() {
        runOnUiThread(RGNativeEditText::destroyOnUiThread);
    }

    /**
     * Hides the keyboard before activity and editor are nulled, because hideKeyboardOnUiThread
     * needs both, and detaches the keyboard listeners while overlay is still set before removing
     * the overlay from its parent.
     */
    private static void destroyOnUiThread() {
        if (editor != null) {
            hideKeyboardOnUiThread();
            editor.clearFocus();
        }
        if (overlay != null) {
            removeKeyboardVisibilityListener();
            ViewParentHelper.removeFromParent(overlay);
        }
        editor = null;
        overlay = null;
        activity = null;
        listener = null;
        created = false;
        cachedFocused = false;
        cachedKeyboardVisible = false;
        cachedEditorVisible = false;
        cachedKeyboardHeightPx = 0;
        cachedLineCount = 1;
        cachedLineHeightPx = 0;
    }

    public static boolean isCreated() {
        return created;
    }

    /**
     * Reflects the last show, hide or focusAndShowKeyboard applied on the main thread, not the
     * view's live visibility.
     */
    public static boolean isShown() {
        return cachedEditorVisible;
    }

    /**
     * Places the editor in overlay pixels through top-left margins. Width and height below 1
     * become 1, e.g. setRect(10, 20, 0, -5) gives a 1x1 editor at (10, 20); negative x or y pass
     * through unchanged.
     */
    public static void setRect(int x, int y, int width, int height) {
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        runOnUiThread(() -> {
            if (editor == null) {
                return;
            }
            // Every margin and size is rewritten below, so no earlier placement carries over into
            // the new params.
            FrameLayout.LayoutParams layoutParams = getEditorLayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.width = safeWidth;
            layoutParams.height = safeHeight;
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            layoutParams.rightMargin = 0;
            layoutParams.bottomMargin = 0;
            editor.setLayoutParams(layoutParams);
        });
    }

    /**
     * Makes the editor visible and raises it above its siblings in the overlay without focusing it
     * or opening the keyboard.
     */
    public static void show() {
        runOnUiThread(() -> {
            if (editor != null) {
                editor.setVisibility(View.VISIBLE);
                cachedEditorVisible = true;
                editor.bringToFront();
            }
        });
    }

    /**
     * Closes the keyboard while the editor still has its window token, then drops focus before
     * hiding, so onFocusChanged reports the loss of focus and updates cachedFocused.
     */
    public static void hide() {
        runOnUiThread(() -> {
            if (editor != null) {
                hideKeyboardOnUiThread();
                editor.clearFocus();
                editor.setVisibility(View.GONE);
                cachedEditorVisible = false;
            }
        });
    }

    public static void setEnabled(boolean enabled) {
        runOnUiThread(() -> {
            if (editor != null) {
                editor.setEnabled(enabled);
            }
        });
    }

    /**
     * Makes the editor visible, enabled and focused with the cursor at the end of the text. The
     * keyboard request is posted to the editor so it runs after the focus change is processed, and
     * the posted step rechecks activity and editor because destroy may run in between.
     */
    public static void focusAndShowKeyboard() {
        runOnUiThread(() -> {
            if (editor == null) {
                return;
            }
            editor.setVisibility(View.VISIBLE);
            cachedEditorVisible = true;
            editor.setEnabled(true);
            editor.requestFocus();
            editor.setSelection(editor.length());
            editor.post(() -> {
                Activity currentActivity = activity;
                if (currentActivity == null || editor == null) {
                    return;
                }
                InputMethodManager inputMethodManager =
                        (InputMethodManager) currentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    // SHOW_IMPLICIT asks for the keyboard without forcing it, so the input method
                    // may decline.
                    inputMethodManager.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        });
    }

    public static void clearFocusAndHideKeyboard() {
        runOnUiThread(() -> {
            hideKeyboardOnUiThread();
            if (editor != null) {
                if (overlay != null) {
                    // The overlay was made focusable in create so it can take focus here, moving
                    // focus off the editor.
                    overlay.requestFocus();
                }
                editor.clearFocus();
            }
        });
    }

    /**
     * Selection ends of -1 mean the current selection is kept, since setTextAndSelection treats
     * any negative end that way.
     */
    public static void setText(@Nullable String text) {
        setTextAndSelection(text, -1, -1);
    }

    /**
     * Equal content skips setText, so a no-op produces no text event or revision, and the
     * selection is applied only when both ends are non-negative. When the text changes, each
     * negative end falls back to the old one and setSelectionOnUiThread clamps to the new length:
     * old text "hello" with cursor 5 and setText("hi") gives 5, clamped to 2.
     */
    public static void setTextAndSelection(@Nullable String text, int selectionStart, int selectionEnd) {
        String safeText = text == null ? "" : text;
        runOnUiThread(() -> {
            if (editor == null) {
                return;
            }
            if (safeText.contentEquals(editor.getText())) {
                if (selectionStart >= 0 && selectionEnd >= 0) {
                    setSelectionOnUiThread(selectionStart, selectionEnd);
                }
                return;
            }
            int oldStart = editor.getSelectionStart();
            int oldEnd = editor.getSelectionEnd();
            editor.setText(safeText);
            int nextStart = selectionStart >= 0 ? selectionStart : oldStart;
            int nextEnd = selectionEnd >= 0 ? selectionEnd : oldEnd;
            setSelectionOnUiThread(nextStart, nextEnd);
        });
    }

    /**
     * Replaces the current selection, or inserts at the cursor, with the given text; null or empty
     * input returns before posting anything. Ends are ordered and clamped to 0 and the text
     * length, so a reversed selection 7..3 replaces 3..7. Editable.replace still applies the
     * length filter from setMaxLength and fires the TextWatcher.
     */
    public static void insertText(@Nullable String text) {
        String safeText = text == null ? "" : text;
        if (safeText.isEmpty()) {
            return;
        }
        runOnUiThread(() -> {
            if (editor == null) {
                return;
            }
            Editable editable = editor.getText();
            int start = Math.max(0, Math.min(editor.getSelectionStart(), editor.getSelectionEnd()));
            int end = Math.max(0, Math.max(editor.getSelectionStart(), editor.getSelectionEnd()));
            editable.replace(Math.min(start, editable.length()), Math.min(end, editable.length()), safeText);
        });
    }

    /**
     * Returns the snapshot taken in onTextChanged, so it can lag a setText still queued for the
     * main thread.
     */
    @NonNull
    public static String getText() {
        return cachedText;
    }

    /**
     * Out-of-range ends are clamped in setSelectionOnUiThread.
     */
    public static void setSelection(int start, int end) {
        runOnUiThread(() -> {
            if (editor == null) {
                return;
            }
            setSelectionOnUiThread(start, end);
        });
    }

    public static void selectAll() {
        runOnUiThread(() -> {
            if (editor != null) {
                editor.selectAll();
            }
        });
    }

    /**
     * Both selection getters return values cached in onSelectionChanged, floored at 0.
     */
    public static int getSelectionStart() {
        return cachedSelectionStart;
    }

    public static int getSelectionEnd() {
        return cachedSelectionEnd;
    }

    public static boolean isFocused() {
        return cachedFocused;
    }

    /**
     * Keyboard visibility and height come from the keyboard listeners and stay false and 0 while
     * the editor is unfocused, even if an input method is showing.
     */
    public static boolean isKeyboardVisible() {
        return cachedKeyboardVisible;
    }

    public static int getKeyboardHeight() {
        return cachedKeyboardHeightPx;
    }

    /**
     * Refreshed after text changes and on each layout of the editor.
     */
    public static int getLineCount() {
        return cachedLineCount;
    }

    public static int getLineHeight() {
        return cachedLineHeightPx;
    }

    /**
     * A revision larger than the last one a caller saw means at least one event of that kind
     * happened since.
     */
    public static long getTextRevision() {
        return textRevision.get();
    }

    public static long getSelectionRevision() {
        return selectionRevision.get();
    }

    public static long getSendRevision() {
        return sendRevision.get();
    }

    public static long getFocusRevision() {
        return focusRevision.get();
    }

    public static long getKeyboardBackRevision() {
        return keyboardBackRevision.get();
    }

    public static void setListener(@Nullable Listener nextListener) {
        // Ordered with destroy, which clears the listener on the main thread.
        runOnUiThread(() -> listener = nextListener);
    }

    public static void setHint(@Nullable String hint) {
        String safeHint = hint == null ? "" : hint;
        runOnUiThread(() -> {
            if (editor != null) {
                editor.setHint(safeHint);
            }
        });
    }

    /**
     * A positive length installs a single LengthFilter, replacing all other filters; zero or
     * negative removes every filter.
     */
    public static void setMaxLength(int maxLength) {
        runOnUiThread(() -> {
            if (editor == null) {
                return;
            }
            InputFilter[] filters = maxLength > 0
                    ? new InputFilter[]{new InputFilter.LengthFilter(maxLength)}
                    : new InputFilter[0];
            editor.setFilters(filters);
        });
    }

    /**
     * Values below 1 are raised to 1.
     */
    public static void setMaxLines(int maxLines) {
        runOnUiThread(() -> {
            if (editor != null) {
                editor.setMaxLines(Math.max(1, maxLines));
            }
        });
    }

    /**
     * Without a unit, setTextSize treats the value as scaled pixels; sizes below 1 are raised to
     * 1.
     */
    public static void setTextSizeSp(float textSizeSp) {
        runOnUiThread(() -> {
            if (editor != null) {
                editor.setTextSize(Math.max(1, textSizeSp));
            }
        });
    }

    public static void setTextSizePx(float textSizePx) {
        runOnUiThread(() -> {
            if (editor != null) {
                editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1, textSizePx));
            }
        });
    }

    public static void setTextColor(int color) {
        runOnUiThread(() -> {
            if (editor != null) {
                editor.setTextColor(color);
            }
        });
    }

    public static void setHintColor(int color) {
        runOnUiThread(() -> {
            if (editor != null) {
                editor.setHintTextColor(color);
            }
        });
    }

    public static void setPadding(int left, int top, int right, int bottom) {
        runOnUiThread(() -> {
            if (editor != null) {
                editor.setPadding(left, top, right, bottom);
            }
        });
    }

    /**
     * Sets layout and text direction together so the caret side and text alignment agree; text
     * direction is forced rather than detected from content.
     */
    private static void applyEditorDirection(boolean isRtl) {
        if (editor == null) {
            return;
        }
        editor.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        editor.setTextDirection(isRtl
                ? View.TEXT_DIRECTION_RTL
                : View.TEXT_DIRECTION_LTR);
    }

    public static void setGravity(int gravity) {
        runOnUiThread(() -> {
            if (editor != null) {
                editor.setGravity(gravity);
            }
        });
    }

    /**
     * Runs each setter in this order, each through its own runOnUiThread call; a max length of 0
     * or less removes the length limit.
     */
    public static void configure(
            int maxLength,
            int maxLines,
            float textSizeSp,
            int textColor,
            int hintColor,
            int paddingLeft,
            int paddingTop,
            int paddingRight,
            int paddingBottom
    ) {
        setMaxLength(maxLength);
        setMaxLines(maxLines);
        setTextSizeSp(textSizeSp);
        setTextColor(textColor);
        setHintColor(hintColor);
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Overlay geometry is read directly on the caller's thread and is 0 when no overlay exists or
     * before its first layout.
     */
    public static int getOverlayXOnScreen() {
        return getOverlayLocationOnScreen(0);
    }

    public static int getOverlayYOnScreen() {
        return getOverlayLocationOnScreen(1);
    }

    public static int getOverlayWidth() {
        FrameLayout currentOverlay = overlay;
        return currentOverlay == null ? 0 : currentOverlay.getWidth();
    }

    public static int getOverlayHeight() {
        FrameLayout currentOverlay = overlay;
        return currentOverlay == null ? 0 : currentOverlay.getHeight();
    }

    /**
     * axis 0 selects x and 1 selects y from the two-element array filled by getLocationOnScreen.
     */
    private static int getOverlayLocationOnScreen(int axis) {
        FrameLayout currentOverlay = overlay;
        if (currentOverlay == null) {
            return 0;
        }
        int[] location = new int[2];
        currentOverlay.getLocationOnScreen(location);
        return location[axis];
    }

    /**
     * Falls back to fresh 1x1 params when the editor has none or another type; setRect then
     * overwrites every field it uses.
     */
    @NonNull
    private static FrameLayout.LayoutParams getEditorLayoutParams() {
        android.view.ViewGroup.LayoutParams layoutParams = editor.getLayoutParams();
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            return (FrameLayout.LayoutParams) layoutParams;
        }
        return new FrameLayout.LayoutParams(1, 1);
    }

    /**
     * Clamps each end into 0..length on its own and keeps their order, so (5, 2) stays reversed,
     * and (-3, 99) on 4 characters selects 0..4.
     */
    private static void setSelectionOnUiThread(int start, int end) {
        if (editor == null) {
            return;
        }
        int max = editor.length();
        int safeStart = Math.max(0, Math.min(start, max));
        int safeEnd = Math.max(0, Math.min(end, max));
        editor.setSelection(safeStart, safeEnd);
    }

    /**
     * Tracks the input method into the keyboard caches. Below Android 11 it takes the gap between
     * the root view's height and the bottom of the visible display frame; the insets listener
     * reads the IME inset directly. Both count the keyboard as shown only while the editor is
     * focused and the height exceeds 100dp.
     */
    private static void installKeyboardVisibilityListener() {
        // Prevents a second install from adding a duplicate layout listener.
        if (overlay == null || keyboardLayoutListener != null) {
            return;
        }
        keyboardLayoutListener = () -> {
            // Android 11+ 通过 setOnApplyWindowInsetsListener 处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return;
            }
            FrameLayout currentOverlay = overlay;
            if (currentOverlay == null || currentOverlay.getRootView() == null) {
                cachedKeyboardVisible = false;
                cachedKeyboardHeightPx = 0;
                return;
            }
            Rect visibleDisplayFrame = new Rect();
            currentOverlay.getWindowVisibleDisplayFrame(visibleDisplayFrame);
            int rootHeight = currentOverlay.getRootView().getHeight();
            // E.g. root height 2400 and visible frame bottom 1500 give a 900px keyboard; negative
            // gaps are floored at 0.
            int keyboardHeight = Math.max(0, rootHeight - visibleDisplayFrame.bottom);
            // 100dp in pixels, rounded: at density 2.75 this is (int) 275.5 = 275px. Gaps at or
            // below it count as no keyboard.
            int thresholdPx = (int) (100 * currentOverlay.getResources().getDisplayMetrics().density + 0.5f);
            boolean visible = cachedFocused && keyboardHeight > thresholdPx;
            cachedKeyboardVisible = visible;
            cachedKeyboardHeightPx = visible ? keyboardHeight : 0;
        };
        overlay.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Returns the insets unconsumed, so they still reach the overlay's children.
            overlay.setOnApplyWindowInsetsListener((v, insets) -> {
                int imeInset = insets.getInsets(WindowInsets.Type.ime()).bottom;
                boolean imeVisible = insets.isVisible(WindowInsets.Type.ime());
                int thresholdPx = (int) (100 * v.getResources().getDisplayMetrics().density + 0.5f);
                boolean visible = cachedFocused && imeVisible && imeInset > thresholdPx;
                cachedKeyboardVisible = visible;
                cachedKeyboardHeightPx = visible ? imeInset : 0;
                return insets;
            });
        }
    }

    /**
     * Clears the insets listener first; the layout listener is removed only while the observer is
     * alive, and the field is reset on every path so a later install is not blocked by its guard.
     */
    private static void removeKeyboardVisibilityListener() {
        if (overlay != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            overlay.setOnApplyWindowInsetsListener(null);
        }
        if (overlay == null || keyboardLayoutListener == null) {
            keyboardLayoutListener = null;
            return;
        }
        ViewTreeObserver observer = overlay.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        keyboardLayoutListener = null;
    }

    /**
     * Needs the editor's window token, so it must run while the editor is attached; does nothing
     * before create or after destroy.
     */
    private static void hideKeyboardOnUiThread() {
        Activity currentActivity = activity;
        if (currentActivity == null || editor == null) {
            return;
        }
        InputMethodManager inputMethodManager =
                (InputMethodManager) currentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        }
    }

    /**
     * Runs inline on the main thread, otherwise posts to MAIN_HANDLER; calls from one background
     * thread therefore apply in the order they were made, and main-thread calls take effect before
     * returning.
     */
    private static void runOnUiThread(@NonNull Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }

    /**
     * Multi-line field that keeps the shared caches in step with its callbacks and turns send
     * actions, enter key events and committed line breaks into one debounced onSend.
     */
    private static final class NativeEditor extends AppCompatEditText {
        private long lastSendTimeMs;

        NativeEditor(@NonNull Context context) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);
            setTextColor(0xFFF6E4CD);
            setHintTextColor(0xFFF6E4CD);
            setTypeface(Typeface.DEFAULT_BOLD);
            setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            setSingleLine(false);
            setMaxLines(6);
            setHorizontallyScrolling(false);
            setSelectAllOnFocus(false);
            setTextIsSelectable(true);
            setPadding(0, 0, 0, 0);
            // Multi-line input with IME_ACTION_SEND; onCreateInputConnection also clears
            // IME_FLAG_NO_ENTER_ACTION so the keyboard offers a send key rather than a newline
            // key.
            setInputType(
                    InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            );
            setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);

            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Cache and revision are updated before the listener call, so a listener
                    // reading getText or getTextRevision sees the new values.
                    cachedText = s == null ? "" : s.toString();
                    long revision = textRevision.incrementAndGet();
                    Listener currentListener = listener;
                    if (currentListener != null) {
                        currentListener.onTextChanged(cachedText, revision);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Line count can be stale until the new text is laid out, so it is refreshed
                    // now and again on the next message loop pass via post.
                    refreshLineMetricsCache();
                    post(() -> refreshLineMetricsCache());
                }
            });

            setOnEditorActionListener((v, actionId, event) -> {
                // Accepts send, done and go actions alike, or an enter key event on key up only,
                // so one key press sends once from this path.
                boolean actionSend = actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO;
                boolean keySend = event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP;
                if (!actionSend && !keySend) {
                    return false;
                }
                dispatchSend();
                return true;
            });
        }

        private void refreshLineMetricsCache() {
            // Floored at 1 because getLineCount returns 0 before the first layout.
            cachedLineCount = Math.max(1, getLineCount());
            cachedLineHeightPx = getLineHeight();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            refreshLineMetricsCache();
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            // Negative positions, as reported when there is no selection, are floored at 0.
            cachedSelectionStart = Math.max(0, selStart);
            cachedSelectionEnd = Math.max(0, selEnd);
            long revision = selectionRevision.incrementAndGet();
            Listener currentListener = listener;
            if (currentListener != null) {
                currentListener.onSelectionChanged(cachedSelectionStart, cachedSelectionEnd, revision);
            }
        }

        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
            // The keyboard listeners read cachedFocused, so the keyboard counts as hidden as soon
            // as focus leaves, even before the input method closes.
            cachedFocused = focused;
            long revision = focusRevision.incrementAndGet();
            Listener currentListener = listener;
            if (currentListener != null) {
                currentListener.onFocusChanged(focused, revision);
            }
        }

        @Override
        public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
            // onKeyPreIme sees Back before the input method uses it to close itself; only key up
            // is reported, and the event still goes on to default handling so the keyboard closes
            // as usual.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                long revision = keyboardBackRevision.incrementAndGet();
                Listener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onKeyboardBack(revision);
                }
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
            if (inputConnection == null) {
                return null;
            }
            // Clearing NO_ENTER_ACTION, which multi-line text sets by default, lets the input
            // method show the send action; the wrapper then catches enter and line breaks.
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND;
            return new SendInputConnection(inputConnection);
        }

        /**
         * Drops any send within 100ms of the previous one, since one enter press can arrive
         * through several paths: sends at 1000 and 1050 ms emit once, a third at 1150 emits again.
         * The cached text is sent and the field is left unchanged.
         */
        private void dispatchSend() {
            long now = SystemClock.uptimeMillis();
            if (now - lastSendTimeMs < 100L) {
                return;
            }
            lastSendTimeMs = now;
            long revision = sendRevision.incrementAndGet();
            Listener currentListener = listener;
            if (currentListener != null) {
                currentListener.onSend(cachedText, revision);
            }
        }

        /**
         * Wrapping the input method's connection keeps enter and line breaks out of the text:
         * enter key events are swallowed, with key up triggering a send, and line breaks in
         * committed or composing text are stripped before the rest is passed on.
         */
        private final class SendInputConnection extends InputConnectionWrapper {
            SendInputConnection(@NonNull InputConnection target) {
                super(target, true);
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        dispatchSend();
                    }
                    return true;
                }
                return super.sendKeyEvent(event);
            }

            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // Committing "ok\n" commits "ok" and then sends it, since the commit updates
                // cachedText first; a lone "\n" commits nothing and only sends. true is returned
                // in both cases.
                if (containsLineBreak(text)) {
                    String filteredText = removeLineBreaks(text);
                    if (!filteredText.isEmpty()) {
                        super.commitText(filteredText, newCursorPosition);
                    }
                    dispatchSend();
                    return true;
                }
                return super.commitText(text, newCursorPosition);
            }

            @Override
            public boolean setComposingText(CharSequence text, int newCursorPosition) {
                // Same handling for composing text, so input methods that deliver a newline while
                // composing also send instead of breaking lines.
                if (containsLineBreak(text)) {
                    String filteredText = removeLineBreaks(text);
                    if (!filteredText.isEmpty()) {
                        super.setComposingText(filteredText, newCursorPosition);
                    }
                    dispatchSend();
                    return true;
                }
                return super.setComposingText(text, newCursorPosition);
            }

            /**
             * Both carriage return and line feed count, so "\r\n", "\r" and "\n" all trigger a
             * send.
             */
            private boolean containsLineBreak(CharSequence text) {
                if (text == null) {
                    return false;
                }
                for (int i = 0; i < text.length(); i++) {
                    char ch = text.charAt(i);
                    if (ch == '\n' || ch == '\r') {
                        return true;
                    }
                }
                return false;
            }

            private String removeLineBreaks(CharSequence text) {
                if (text == null) {
                    return "";
                }
                return text.toString()
                        .replace("\r", "")
                        .replace("\n", "");
            }
        }
    }

    private static final class ViewParentHelper {
        static void removeFromParent(View view) {
            // Views that are null or have no ViewGroup parent are ignored, so destroy works on an
            // overlay that is already detached.
            if (view == null || !(view.getParent() instanceof ViewGroup)) {
                return;
            }
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
