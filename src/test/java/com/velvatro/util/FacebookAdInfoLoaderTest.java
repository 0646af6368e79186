/*
 * Tests how FacebookAdInfoLoader reads install referrers from the content providers of Facebook
 * apps and hands the result to a callback. install registers a fake ReferrerProvider under an
 * authority. Every query it receives is recorded in QUERIED and answered from ANSWERS by
 * authority. fetch waits, running main-thread work, until the callback answers. The loader's
 * singleton and both static collections are reset before each test.
 */
package com.velvatro.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.velvatro.UnityLog;
import com.velvatro.app.main.R;
import com.velvatro.gp.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdInfoLoaderTest {
    private static final String KATANA = "com.facebook.katana.provider.InstallReferrerProvider";
    private static final String INSTAGRAM = "com.instagram.contentprovider.InstallReferrerProvider";
    private static final String LITE = "com.facebook.lite.provider.InstallReferrerProvider";
    /** By authority: a referrer gives one row, null no row, an exception is thrown. */
    static final Map<String, Object> ANSWERS = new HashMap<>();
    /**
     * Every URI queried, in order, so tests can check which provider and path the loader used.
     */
    static final List<Uri> QUERIED = new ArrayList<>();
    private AppActivity activity;

    public static class ReferrerProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Recorded before answering, so a query that throws is counted too.
            QUERIED.add(uri);
            Object answer = ANSWERS.get(uri.getAuthority());
            if (answer instanceof RuntimeException) {
                throw (RuntimeException) answer;
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            if (answer != null) {
                // One row holding the referrer followed by two further values.
                cursor.addRow(new Object[] {answer, 1, 1700000000});
            }
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void start() {
        activity = UnityLog.start();
        ReflectionHelpers.setStaticField(FacebookAdInfoLoader.class, "_instance", null);
        ANSWERS.clear();
        QUERIED.clear();
    }

    private void install(String authority, Object answer) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        // The package is the authority minus its last segment: KATANA gives
        // "com.facebook.katana.provider".
        info.packageName = authority.substring(0, authority.lastIndexOf('.'));
        info.name = ReferrerProvider.class.getName();
        // Creating the provider lets Robolectric route queries for the authority to it, and
        // addOrUpdateProvider makes it known to the package manager.
        Robolectric.buildContentProvider(ReferrerProvider.class).create(info);
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(info);
        ANSWERS.put(authority, answer);
    }

    /** What the callback got on the main thread: the string, or the exception. */
    private static Object fetch() throws InterruptedException {
        // result[1] marks that an answer came, because onSuccess may deliver null.
        Object[] result = {null, false};
        FacebookAdInfoLoader.getInstance().fetchAdInfo(new FacebookAdInfoCallback() {
            public void onSuccess(String adInfoString) {
                result[0] = adInfoString;
                result[1] = true;
            }

            public void onFailure(Exception e) {
                result[0] = e;
                result[1] = true;
            }
        });
        long end = System.currentTimeMillis() + 10_000;
        // Polls for up to 10 seconds, idling between checks so callbacks posted to the main thread
        // can run.
        while (result[1] == Boolean.FALSE && System.currentTimeMillis() < end) {
            UnityLog.idle();
            Thread.sleep(5);
        }
        assertEquals("answered", true, result[1]);
        return result[0];
    }

    @Test
    public void referrerOfTheFacebookAppIsRead() throws Exception {
        install(KATANA, "utm_source=facebook&campaign=42");
        assertEquals("utm_source=facebook&campaign=42&client=1", fetch());
        String appId = activity.getString(R.string.facebook_app_id);
        assertEquals(Uri.parse("content://" + KATANA + "/" + appId), QUERIED.get(0));
        // the referrer is still read after the activity is recreated
        Robolectric.buildActivity(AppActivity.class).setup().recreate();
        assertEquals("utm_source=facebook&campaign=42&client=1", fetch());
    }

    @Test
    public void firstInstalledAppDecidesAndFailuresAreReported() throws Exception {
        // With no provider installed, the answer is success with null.
        assertNull(fetch());
        install(LITE, "from_lite");
        install(INSTAGRAM, null);
        // Instagram's provider is asked first; its empty cursor gives null and Lite is never
        // queried, even though Lite holds a referrer.
        assertNull(fetch());
        assertEquals(1, QUERIED.size());
        assertEquals(INSTAGRAM, QUERIED.get(0).getAuthority());
        ANSWERS.put(INSTAGRAM, new IllegalStateException("provider broke"));
        // An exception thrown by the provider reaches onFailure.
        assertTrue(fetch() instanceof IllegalStateException);
    }
}
