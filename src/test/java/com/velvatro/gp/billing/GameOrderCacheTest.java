/*
 * Checks how GameOrderCache keeps product-to-order pairs in gp_order_cache.json in the files
 * directory, with a .bak copy to fall back on. Each new GameOrderCache instance reloads from disk,
 * which is how the test models a restart.
 */
package com.velvatro.gp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The order cache file survives a restart and a broken or missing main file. */
@RunWith(RobolectricTestRunner.class)
public class GameOrderCacheTest {
    @Test
    public void survivesRestartAndFallsBackToBak() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File main = new File(context.getFilesDir(), "gp_order_cache.json");
        GameOrderCache cache = new GameOrderCache(context);
        cache.put("p1", "o1");
        cache.put("p2", "o2");
        // A second put for p1 replaces o1 with o3.
        cache.put("p1", "o3");

        GameOrderCache restarted = new GameOrderCache(context);
        assertEquals("o3", restarted.get("p1"));
        assertEquals("o2", restarted.get("p2"));

        // The .bak file holds the contents before the last write.
        Files.write(main.toPath(), "{\"p1\":".getBytes("UTF-8"));
        // After the main file is truncated to invalid JSON, loading falls back to .bak, which
        // still maps p1 to o1 from before the last put.
        GameOrderCache broken = new GameOrderCache(context);
        assertEquals("o1", broken.get("p1"));
        assertEquals("o2", broken.get("p2"));

        // With the main file gone, .bak alone still gives o1.
        main.delete();
        assertEquals("o1", new GameOrderCache(context).get("p1"));

        new File(context.getFilesDir(), "gp_order_cache.json.bak").delete();
        // With neither file present, an unknown id reads as null.
        assertNull(new GameOrderCache(context).get("p1"));
    }
}
