/*
 * Starts AppActivity and checks what its first launch leaves behind. It registers itself as
 * UnityPlayer.currentActivity and shows a visible ImageView with a drawable as the topmost child
 * of the content view. Billing is ready, and LAUNCH_FLAG is stored as 1 in localCache.
 */
package com.velvatro.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;
import com.velvatro.UnityLog;
import com.velvatro.gp.billing.GoogleBillingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startShowsSplashAndSetsUpBilling() {
        AppActivity activity = UnityLog.start();

        assertSame(activity, UnityPlayer.currentActivity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The splash is taken to be the last child of android.R.id.content, so a view added above
        // it would break this lookup.
        View splash = content.getChildAt(content.getChildCount() - 1);
        assertTrue(splash instanceof ImageView);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertNotNull(((ImageView) splash).getDrawable());
        assertTrue(GoogleBillingUtil.getInstance().isReady());
        assertEquals(1, activity.localCache.getInt("LAUNCH_FLAG", 0));
    }
}
