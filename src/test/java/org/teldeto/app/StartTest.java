/*
 * Checks a cold start and a warm start of MainActivity. The first activity is waited on until its
 * status shows the update-done text. Its root rows, spoken message and cache file are then checked
 * before it is destroyed. After radio.after() runs by hand, a second activity must show the same
 * root rows without any waiting, with the status naming the root category.
 */
package org.teldeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public RadioRule radio = new RadioRule();

    @Test
    public void firstStartLoadsTheTreeAndTheNextShowsTheCache() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Waiting on the status rather than on rows means rows, speech and the cache file are
        // checked only after the update reported success.
        RadioRule.await(() -> "Обновлено".equals(Screen.status(a)));
        List<String> root = List.of("[Категория] Jazz", "[Категория] News", "[Категория] Rock", "Hits Radio");
        assertEquals(root, Screen.rows(a));
        assertEquals("Все категории обновлены успешно", Screen.spoken());
        // This is the cache file that the second start is expected to show its rows from.
        assertTrue(new File(a.getFilesDir(), "streams_cache.json").exists());
        c.destroy();

        radio.after();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No await here, so the rows must already be present right after setup returns.
        assertEquals(root, Screen.rows(again));
        assertEquals("Категория: Корень", Screen.status(again));
    }
}
