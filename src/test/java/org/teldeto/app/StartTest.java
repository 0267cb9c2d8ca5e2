package org.teldeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule public RadioRule radio = new RadioRule();

    static List<String> rows(MainActivity a) {
        RecyclerView r = a.findViewById(R.id.recycler);
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter ad = r.getAdapter();
        for (int i = 0; i < ad.getItemCount(); i++) {
            RecyclerView.ViewHolder h = ad.createViewHolder(r, 0);
            ad.bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.title)).getText().toString());
        }
        return out;
    }

    static String status(MainActivity a) {
        return ((TextView) a.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void firstStartLoadsTheTreeAndTheNextShowsTheCache() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        RadioRule.await(() -> "Обновлено".equals(status(a)));
        List<String> root = List.of("[Категория] Jazz", "[Категория] News", "[Категория] Rock", "Hits Radio");
        assertEquals(root, rows(a));
        assertTrue(new File(a.getFilesDir(), "streams_cache.json").exists());
        c.destroy();

        radio.after();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(root, rows(again));
        assertEquals("Категория: Корень", status(again));
    }
}
