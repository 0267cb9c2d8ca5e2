/*
 * Follows a station from a tap on the screen through PlayerService into the shared ExoPlayer that
 * PlayerHolder returns. Robolectric only records startService calls, so deliver() takes each
 * recorded intent and calls onStartCommand on one service instance per test, with a rising start
 * id. The tests read the media session's state by reflection and the foreground notification
 * through the service's shadow. They pump the main looper with RadioRule, because the player,
 * network work and media-button broadcasts all report there. The tests cover playing, M3U parsing,
 * pause, toggle, resume, video and stop, reconnecting after an error, next and previous with
 * wrap-around, and the mapping of media keys to service actions.
 */
package org.teldeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule public RadioRule radio = new RadioRule();

    private static final String STREAM = "http://radio.example/server/stream/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until the first delivery builds it, unless a test creates it first so the player
     * exists early.
     */
    private ServiceController<PlayerService> service;
    /**
     * Increased on every delivery, so each onStartCommand call gets a new id, as it would from the
     * system.
     */
    private int startId;
    /**
     * Kept in a field so the player listener can press keys on the screen inside its callback.
     */
    private MainActivity screen;

    /** Hands the next intent the app started PlayerService with to the (running) service. */
    private Intent deliver() {
        // getNextStartedService removes and returns the oldest recorded intent. With none
        // recorded, the service receives null.
        return deliver(shadowOf(app).getNextStartedService());
    }

    private Intent deliver(Intent i) {
        // create() runs onCreate once, and later deliveries go to the same instance.
        if (service == null) service = Robolectric.buildService(PlayerService.class).create();
        service.get().onStartCommand(i, 0, ++startId);
        return i;
    }

    private int sessionState() {
        // Reads the private mediaSession field by name, so renaming that field breaks these
        // checks.
        MediaSessionCompat session = ReflectionHelpers.getField(service.get(), "mediaSession");
        return session.getController().getPlaybackState().getState();
    }

    private Notification notification() {
        // Becomes null once the service leaves the foreground, as the end of the reconnect test
        // relies on.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private MainActivity playFromList(String row) {
        MainActivity a = Screen.start();
        Screen.tap(a, row, false);
        // The status changes to "Играет: " plus the row only after the playlist has been resolved
        // in the background. By then the start intent is recorded and ready to deliver.
        RadioRule.await(() -> Screen.status(a).equals("Играет: " + row));
        deliver();
        return a;
    }

    @Test
    public void aTappedStationPlaysInTheService() {
        MainActivity a = playFromList("Hits Radio");
        ExoPlayer p = PlayerHolder.get();
        // The Hits Radio playlist resolved to the hits.wav stream, and the player got that link.
        assertEquals(Uri.parse(STREAM + "hits.wav"), p.getCurrentMediaItem().localConfiguration.uri);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        RadioRule.await(() -> p.getPlaybackState() == Player.STATE_ENDED);
        // The whole served file, 1000 ms long, played to its end.
        assertEquals("the stand-in's stream played through", 1000, p.getCurrentPosition());
        assertEquals("player_channel", notification().getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("player_channel"));
        // The notification's first action is the pending intent that sends ACTION_TOGGLE.
        assertEquals(PlayerService.ACTION_TOGGLE,
                shadowOf(notification().actions[0].actionIntent).getSavedIntent().getAction());
        // The screen's PlayerView is attached to the same player object the service plays on.
        assertSame(p, ((PlayerView) a.findViewById(R.id.player_view)).getPlayer());

        Screen.tap(a, "[Категория] Jazz", false);
        Screen.tap(a, "Smooth Jazz.pls", false);
        RadioRule.await(() -> Screen.status(a).equals("Играет: Smooth Jazz.pls"));
        // Without a stream line in the playlist, the service is given the playlist's own escaped
        // link.
        assertEquals("a playlist without a stream line plays as it is",
                "http://radio.example/server/db/Jazz/Smooth%20Jazz.pls", deliver().getStringExtra("url"));
    }

    @Test
    public void m3uParserTakesTheFirstStreamLine() throws Exception {
        radio.write("server/db/x.m3u", "#EXTM3U\r\n#http://comment\r\n\r\nftp://no\r\n rtsp://cam/1 \r\nhttp://later\r\n".getBytes());
        M3UParser parser = new M3UParser();
        assertEquals("rtsp://cam/1", parser.resolve("http://radio.example/server/db/x.m3u"));
        // An unreachable file and a file with no stream line both give null.
        assertNull(parser.resolve("http://radio.example/server/db/missing.m3u"));
        assertNull(parser.resolve("http://radio.example/server/db/Jazz/Smooth%20Jazz.pls"));
    }

    @Test
    public void pauseResumeToggleVideoAndStop() {
        // Creating the service first puts a player into PlayerHolder, so the listener is in place
        // before the tap starts playback.
        service = Robolectric.buildService(PlayerService.class).create();
        ExoPlayer p = PlayerHolder.get();
        List<Object> seen = new ArrayList<>();
        p.addListener(new Player.Listener() {
            // The listener removes itself first, so the isPlaying changes caused by the commands
            // below do not call it again.
            @Override
            public void onIsPlayingChanged(boolean playing) {
                // the stand-in's stream plays for a moment only: the user's commands come in it
                p.removeListener(this);
                deliver(new Intent(app, PlayerService.class).setAction(PlayerService.ACTION_PAUSE));
                // Records false after the pause. The two key-1 toggles then record true and false,
                // and the session ends up PAUSED, giving the list checked below.
                seen.add(p.getPlayWhenReady());
                for (int i = 0; i < 2; i++) {
                    Screen.key(screen, KeyEvent.KEYCODE_1);
                    assertEquals(PlayerService.ACTION_TOGGLE, deliver().getAction());
                    seen.add(p.getPlayWhenReady());
                }
                seen.add(sessionState());
            }
        });
        MainActivity a = screen = playFromList("Hits Radio");
        RadioRule.await(() -> !seen.isEmpty());
        assertEquals(List.of(false, true, false, PlaybackStateCompat.STATE_PAUSED), seen);
        // The star key makes the screen start ACTION_RESUME, which sets playWhenReady again and
        // the session to PLAYING.
        Screen.key(a, KeyEvent.KEYCODE_STAR);
        assertEquals(PlayerService.ACTION_RESUME, deliver().getAction());
        assertTrue(p.getPlayWhenReady());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        RadioRule.await(() -> p.getPlaybackState() == Player.STATE_ENDED);
        deliver(new Intent(app, PlayerService.class).setAction(PlayerService.ACTION_PAUSE));
        // After the stream ends the player is no longer playing, so the pause is ignored and
        // playWhenReady stays true.
        assertTrue("pause only acts while playing", p.getPlayWhenReady());

        // Clears earlier broadcasts so the toggles are checked alone. The first toggle sends
        // nothing, and the second asks for a video surface.
        shadowOf(app).clearBroadcastIntents();
        deliver(new Intent(app, PlayerService.class).setAction(PlayerService.ACTION_VIDEO_TOGGLE));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        deliver(new Intent(app, PlayerService.class).setAction(PlayerService.ACTION_VIDEO_TOGGLE));
        assertEquals(PlayerService.ACTION_REQUEST_VIDEO_SURFACE, shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Stop must clear playWhenReady, leave the foreground, stop the service itself and set the
        // status to stop.
        Screen.click(a, R.id.btn_stop);
        assertEquals(PlayerService.ACTION_STOP, deliver().getAction());
        assertFalse(p.getPlayWhenReady());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Стоп", Screen.status(a));
    }

    @Test
    public void aPlayerErrorReconnectsAfterFourSecondsButNotAfterStop() {
        MainActivity a = Screen.start();
        Screen.tap(a, "[Категория] Rock", false);
        Screen.tap(a, "Classic Rock", false);
        RadioRule.await(() -> Screen.status(a).equals("Играет: Classic Rock"));
        deliver();
        ExoPlayer p = PlayerHolder.get();
        RadioRule.await(() -> p.getPlayerError() != null);
        // While waiting after an error, the title reads as reconnecting and the session reports
        // PAUSED.
        assertEquals("Переподключение…", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        // At 3900 ms the player is still idle. At 4100 ms the 4000 ms delay has passed, so it is
        // buffering the same Classic Rock link again.
        RadioRule.run(3900);
        assertEquals(Player.STATE_IDLE, p.getPlaybackState());
        RadioRule.run(200);
        assertEquals(Player.STATE_BUFFERING, p.getPlaybackState());
        assertEquals(Uri.parse(STREAM + "classic"), p.getCurrentMediaItem().localConfiguration.uri);
        assertEquals("Воспроизведение", notification().extras.getString(Notification.EXTRA_TITLE));

        Screen.click(a, R.id.btn_stop);
        deliver();
        // After stop, the retry in progress still fails, but 5000 ms later there is no new attempt
        // and no notification.
        RadioRule.await(() -> p.getPlayerError() != null);
        RadioRule.run(5000);
        assertEquals(Player.STATE_IDLE, p.getPlaybackState());
        assertNull(notification());
    }

    @Test
    public void nextAndPreviousStepThroughTheShownListWithWrapAround() {
        MainActivity a = Screen.start();
        // With nothing playing, previous from the root wraps to the last row, Hits Radio.
        Screen.click(a, R.id.btn_prev);
        RadioRule.await(() -> Screen.status(a).equals("Играет: Hits Radio"));
        assertEquals(STREAM + "hits.wav", deliver().getStringExtra("url"));
        // Key 9 makes the Rock folder's two stations the shown list. Key 8 then plays its first
        // row.
        Screen.key(a, KeyEvent.KEYCODE_9);
        assertEquals(List.of("Classic Rock", "Rock FM"), Screen.rows(a));
        Screen.key(a, KeyEvent.KEYCODE_8);
        RadioRule.await(() -> Screen.status(a).equals("Играет: Classic Rock"));
        Screen.click(a, R.id.btn_next);
        RadioRule.await(() -> Screen.status(a).equals("Играет: Rock FM"));

        // the service has no list of its own: it asks the screen to step
        deliver(new Intent(app, PlayerService.class).setAction(PlayerService.ACTION_NEXT_STATION));
        // Next from Rock FM, the last row, wraps to Classic Rock, and previous wraps back.
        RadioRule.await(() -> Screen.status(a).equals("Играет: Classic Rock"));
        deliver(new Intent(app, PlayerService.class).setAction(PlayerService.ACTION_PREVIOUS_STATION));
        RadioRule.await(() -> Screen.status(a).equals("Играет: Rock FM"));
    }

    @Test
    public void mediaButtonsStartTheMatchingServiceAction() {
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS};
        // Each entry is the action suffix for the key at the same index. PLAY maps to RESUME,
        // while PLAY_PAUSE and the headset hook both map to TOGGLE.
        String[] actions = {"RESUME", "TOGGLE", "TOGGLE", "PAUSE", "STOP", "NEXT_STATION", "PREVIOUS_STATION"};
        for (int i = 0; i < keys.length; i++) {
            press(KeyEvent.ACTION_DOWN, keys[i]);
            assertEquals("org.teldeto.app.ACTION_" + actions[i], shadowOf(app).getNextStartedService().getAction());
        }
        // A key-up event and a volume key start no service, so nothing is recorded.
        press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void press(int action, int keyCode) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        // The receiver runs from the main looper, so the looper must run before the started
        // service can be read.
        RadioRule.run(0);
    }
}
