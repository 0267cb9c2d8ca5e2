/*
 * Exercises MainActivity through the Screen helpers and the tree that RadioRule serves. It covers
 * reloading the tree from the server, moving through folders with rows, keys, Back and the
 * spinner, filtering and whole-tree search, the video button, volume keys and exit. The
 * MusicVolume shadow is installed for every test here, so the volume keys' effect can be read from
 * the music stream. Background fetches report on the main looper, so the tests pump it with
 * RadioRule.await or run before checking rows or status.
 */
package org.teldeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.MusicVolume.class)
public class MainScreenTest {
    @Rule public RadioRule radio = new RadioRule();

    /** As on a device playing music, adjustVolume moves the music stream. */
    @Implements(AudioManager.class)
    public static class MusicVolume extends ShadowAudioManager {
        @Implementation
        protected void adjustVolume(int direction, int flags) {
            // Routes the adjustment to STREAM_MUSIC, so the volume test can read the change back
            // with getStreamVolume(STREAM_MUSIC).
            adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags);
        }
    }

    /**
     * Root rows come in a fixed order: folders first, each with the category prefix and sorted by
     * name, then the stations from the top-level "files" list.
     */
    private static final List<String> ROOT =
            List.of("[Категория] Jazz", "[Категория] News", "[Категория] Rock", "Hits Radio");

    @Test
    public void updateButtonAndKey0ReloadTheTree() throws Exception {
        MainActivity a = Screen.start();
        radio.write("server/db/Pop/Pop FM.m3u", "http://radio.example/server/stream/pop\n".getBytes());
        Screen.click(a, R.id.btn_update);
        // The reload fetches on a background thread. await pumps the main looper until the new Pop
        // folder appears among the rows.
        RadioRule.await(() -> Screen.rows(a).contains("[Категория] Pop"));
        assertEquals("Обновлено", Screen.status(a));
        // The refreshed tree is also saved, since the cache read back holds the new folder.
        assertTrue(CacheUtil.load(a).containsKey("Pop"));

        radio.write("server/db/Blues/Blues FM.m3u", "http://radio.example/server/stream/blues\n".getBytes());
        // Key 0 triggers the same reload, shown by the Blues folder appearing.
        Screen.key(a, KeyEvent.KEYCODE_0);
        RadioRule.await(() -> Screen.rows(a).contains("[Категория] Blues"));

        Screen.click(a, R.id.btn_fav);
        // Inside favorites the update button does not reload. It only shows a toast pointing to
        // Back, and the status stays on favorites.
        Screen.click(a, R.id.btn_update);
        assertEquals("Нажмите Назад для выхода", ShadowToast.getTextOfLatestToast());
        assertEquals("Избранное", Screen.status(a));
    }

    @Test
    public void foldersOpenAndBackHomeAndSpinnerReturn() {
        MainActivity a = Screen.start();
        Screen.tap(a, "[Категория] News", false);
        assertEquals(List.of("[Категория] City", "News 24"), Screen.rows(a));
        Screen.tap(a, "[Категория] City", false);
        assertEquals(List.of("City FM"), Screen.rows(a));
        // Back goes up one folder level, not straight to the root.
        a.onBackPressed();
        assertEquals(List.of("[Категория] City", "News 24"), Screen.rows(a));
        // The back-to-main button returns to the root from any depth.
        Screen.click(a, R.id.btn_back_to_main);
        assertEquals(ROOT, Screen.rows(a));
        Screen.tap(a, "[Категория] Jazz", false);
        // Key 5 also returns to the root and announces it by speech.
        Screen.key(a, KeyEvent.KEYCODE_5);
        assertEquals(ROOT, Screen.rows(a));
        assertEquals("Главное меню", Screen.spoken());

        Spinner spinner = a.findViewById(R.id.categories_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // A selection made in code, with no touch before it, must not open anything.
        spinner.setSelection(2);
        // Selection callbacks are posted, so the looper runs before the rows are checked.
        RadioRule.run(10);
        assertEquals("selection without a touch opens nothing", ROOT, Screen.rows(a));
        long now = SystemClock.uptimeMillis();
        // A touch down marks the next selection as the user's. Index 1 then opens News.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(1);
        RadioRule.run(10);
        assertEquals(List.of("[Категория] City", "News 24"), Screen.rows(a));
        a.onBackPressed();
        assertEquals(ROOT, Screen.rows(a));
    }

    @Test
    public void searchFiltersThenSearchesTheWholeTree() {
        MainActivity a = Screen.start();
        EditText box = a.findViewById(R.id.edit_search);
        // The first press only reveals the search box. With the box still empty, the second press
        // leaves the rows as they were.
        Screen.click(a, R.id.btn_search);
        RadioRule.run(10);
        assertEquals(View.VISIBLE, box.getVisibility());
        Screen.click(a, R.id.btn_search);
        assertEquals("an empty query changes nothing", ROOT, Screen.rows(a));

        // Typing filters the shown rows at once and ignores case, so "ROCK" keeps "[Категория]
        // Rock".
        box.setText("ROCK");
        assertEquals(List.of("[Категория] Rock"), Screen.rows(a));
        Screen.click(a, R.id.btn_clear_search);
        assertEquals(ROOT, Screen.rows(a));

        box.setText("city");
        // Pressing search with text searches the whole tree. It finds the nested City folder and
        // its file, shown with the .m3u extension, and the status gives the count, 2.
        Screen.click(a, R.id.btn_search);
        assertEquals(List.of("[Категория] City", "City FM.m3u"), Screen.rows(a));
        assertEquals("Найдено: 2", Screen.status(a));
        Screen.click(a, R.id.btn_clear_search);
        // Clearing the box after a whole-tree search keeps the results. Back then returns to the
        // root and hides the box.
        assertEquals(List.of("[Категория] City", "City FM.m3u"), Screen.rows(a));
        a.onBackPressed();
        assertEquals(ROOT, Screen.rows(a));
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void videoButtonHidesAndShowsThePlayerView() {
        MainActivity a = Screen.start();
        View video = a.findViewById(R.id.player_view);
        Screen.click(a, R.id.btn_video);
        assertEquals(View.GONE, video.getVisibility());
        assertEquals("Видео ВЫКЛ", ((android.widget.Button) a.findViewById(R.id.btn_video)).getText());
        Screen.click(a, R.id.btn_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals("Видео ВКЛ", ((android.widget.Button) a.findViewById(R.id.btn_video)).getText());
    }

    @Test
    public void keys6And7ChangeTheVolumeAndSayIt() {
        MainActivity a = Screen.start();
        AudioManager am = a.getSystemService(AudioManager.class);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // One step up from 7 gives 8. The spoken 53 percent fits a maximum of 15 (8 * 100 / 15 =
        // 53.3).
        Screen.key(a, KeyEvent.KEYCODE_6);
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Громкость 53 процентов", Screen.spoken());
        Screen.key(a, KeyEvent.KEYCODE_7);
        Screen.key(a, KeyEvent.KEYCODE_7);
        // Two steps down from 8 give 6, and 6 * 100 / 15 = 40.
        assertEquals("Громкость 40 процентов", Screen.spoken());
    }

    @Test
    public void exitStopsPlaybackAndSpeechAndFinishes() {
        MainActivity a = Screen.start();
        // Exit must send ACTION_STOP to PlayerService, shut down speech, finish the activity and
        // set the status to stop, all in the one click.
        Screen.click(a, R.id.btn_exit);
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerService.ACTION_STOP, stop.getAction());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertTrue(a.isFinishing());
        assertEquals("Стоп", Screen.status(a));
    }
}
