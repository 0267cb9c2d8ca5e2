/*
 * Test helpers that drive MainActivity under Robolectric the way a user would. start builds the
 * activity through setup and returns only once the station list has at least one row. rows, tap
 * and status read from the live views by resource id. tap also looks rows up by their visible
 * text. spoken reads the latest utterance from the shadow of the most recently created
 * TextToSpeech.
 */
package org.teldeto.app;

import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

/** What a user of MainActivity sees and does: its rows, status and speech, taps, clicks, keys. */
final class Screen {
    /** Starts the activity as the launcher does and waits until its tree is shown. */
    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RadioRule.await(() -> !rows(a).isEmpty());
        return a;
    }

    static List<String> rows(MainActivity a) {
        List<String> out = new ArrayList<>();
        // Each index gets its own freshly bound holder, so the texts come from the adapter's data
        // whether or not the RecyclerView has laid rows out.
        for (int i = 0; i < adapter(a).getItemCount(); i++) out.add(row(a, i).getText().toString());
        return out;
    }

    private static RecyclerView.Adapter<StationAdapter.VH> adapter(MainActivity a) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
    }

    private static TextView row(MainActivity a, int i) {
        RecyclerView.Adapter<StationAdapter.VH> ad = adapter(a);
        // View type 0 is passed for every row, and the holder is created against the recycler as
        // parent. It is bound and then read, never attached.
        StationAdapter.VH h = ad.createViewHolder(a.findViewById(R.id.recycler), 0);
        ad.bindViewHolder(h, i);
        return h.title;
    }

    /** Taps (or long-presses) the row with this text. */
    static void tap(MainActivity a, String text, boolean longPress) {
        // The text must equal a row title exactly, because the index comes from rows(a).indexOf.
        TextView r = row(a, rows(a).indexOf(text));
        if (longPress) r.performLongClick(); else r.performClick();
        RadioRule.run(10);
    }

    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
    }

    static void key(MainActivity a, int keyCode) {
        // onKeyDown is called directly with a down event only, skipping normal key dispatch and
        // sending no matching key-up.
        a.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    static String status(MainActivity a) {
        return ((TextView) a.findViewById(R.id.status)).getText().toString();
    }

    static String spoken() {
        // Only the last created TextToSpeech is inspected, and only its most recent text, so
        // earlier speech is not visible here.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return shadowOf(tts).getLastSpokenText();
    }
}
