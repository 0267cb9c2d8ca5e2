/*
 * Plays a network stream in a foreground service that owns one ExoPlayer, a media session and a
 * partial wake lock, all created in onCreate and released in onDestroy. Every command arrives as
 * an Intent in onStartCommand. These come from callers, from the notification's play/pause action
 * and from media session callbacks, which sendAction sends back through startService. Each play or
 * resume pushes a new playback state to the session and reposts the foreground notification. A
 * player error schedules a delayed reload of lastUrl, which repeats until one succeeds or a stop
 * clears lastUrl. The station list and index let next and previous cycle through URLs without
 * asking a caller.
 */
package org.teldeto.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.app.NotificationCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.ArrayList;

public class PlayerService extends Service {

    private static final String TAG = "PlayerService";
    private static final String CHANNEL_ID = "player_channel";
    private static final int NOTIF_ID = 1001;

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_LIST = "station_list";
    public static final String EXTRA_INDEX = "index";

    public static final String ACTION_PLAY = "org.teldeto.app.ACTION_PLAY";
    public static final String ACTION_STOP = "org.teldeto.app.ACTION_STOP";
    public static final String ACTION_PAUSE = "org.teldeto.app.ACTION_PAUSE";
    public static final String ACTION_RESUME = "org.teldeto.app.ACTION_RESUME";
    public static final String ACTION_TOGGLE = "org.teldeto.app.ACTION_TOGGLE";
    public static final String ACTION_NEXT_STATION = "org.teldeto.app.ACTION_NEXT_STATION";
    public static final String ACTION_PREVIOUS_STATION = "org.teldeto.app.ACTION_PREVIOUS_STATION";
    public static final String ACTION_REQUEST_VIDEO_SURFACE = "org.teldeto.app.REQUEST_VIDEO_SURFACE";
    public static final String ACTION_VIDEO_TOGGLE = "org.teldeto.app.ACTION_VIDEO_TOGGLE";

    /**
     * Starts true, so the first video toggle detaches the surface and the second requests it
     * again.
     */
    private boolean videoEnabled = true;

    private ExoPlayer player;
    private PowerManager.WakeLock wakeLock;
    private MediaSessionCompat mediaSession;

    /**
     * The URL that reconnects reload. It is null before any play and after a stop, and that blocks
     * reconnecting.
     */
    private String lastUrl = null;

    /**
     * True while a reconnect is waiting on mainHandler, so repeated errors queue only one attempt.
     */
    private boolean isReconnecting = false;
    private final long RECONNECT_DELAY_MS = 4000;
    private android.os.Handler mainHandler;

    /**
     * Filled only by an ACTION_PLAY that carries a list. While it is empty, next and previous are
     * broadcast instead of handled here.
     */
    private ArrayList<String> stationList = new ArrayList<>();
    private int currentIndex = 0;

    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override

public IBinder onBind(Intent intent) {
        return null;
    }

    @Override

public void onCreate() {

        super.onCreate();
        // Reconnect callbacks are posted to the main looper, so they run on the same thread as
        // onStartCommand and touch the player from there.
        mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Tehnik/2.1.0 (Linux; U; Android 14; 22126RN91Y Build/UP1A.231005.007)")
                .setAllowCrossProtocolRedirects(true);

        // Buffers up to 120 s of stream and starts or resumes playing once 1 s is buffered, so
        // playback starts fast and short network drops are covered.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(120000, 120000, 1000, 1000)
                .build();

        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(
                        new DefaultMediaSourceFactory(dataSourceFactory)
                )
                .build();

        // Publishes the player through PlayerHolder so a UI outside the service can reach it, for
        // example to attach a video surface.
        PlayerHolder.set(player);

        // The true argument lets ExoPlayer manage audio focus, so other apps taking focus pause or
        // duck this stream.
        player.setAudioAttributes(
                new com.google.android.exoplayer2.audio.AudioAttributes.Builder()
                        .setUsage(com.google.android.exoplayer2.C.USAGE_MEDIA)
                        .setContentType(com.google.android.exoplayer2.C.CONTENT_TYPE_MUSIC)
                        .build(),
                true
        );

        initMediaSession();
        // The channel has to exist before startForeground posts on Android 8 and later, so it is
        // created here before any command arrives.
        createChannel();

        player.addListener(new Player.Listener() {

            @Override
            public void onPlayerError(PlaybackException error) {

                Log.e(TAG, "ExoPlayer ERROR: " + error.getMessage());

                updatePlaybackState(false);
                // Reports paused first, so controllers stop showing playback during the wait
                // before the reconnect.
                scheduleReconnect();
            }
        });

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IRTV::PlayerLock");
        // Acquired with no timeout. It keeps the CPU awake until onDestroy releases it.
        wakeLock.acquire();
    }

    private void initMediaSession() {

        mediaSession = new MediaSessionCompat(this, "IRTV_MediaSession");

        // These flags let the session receive hardware media buttons and transport controls, which
        // reach the callback below.
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        );

        // Each callback only starts this service with an action, so session commands follow the
        // same path and the same exception handling as every other Intent.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public void onPlay() {
                sendAction(ACTION_RESUME);
            }

            @Override
            public void onPause() {
                sendAction(ACTION_PAUSE);
            }

            @Override
            public void onStop() {
                sendAction(ACTION_STOP);
            }

            @Override
            public void onSkipToNext() {
                sendAction(ACTION_NEXT_STATION);
            }

            @Override
            public void onSkipToPrevious() {
                sendAction(ACTION_PREVIOUS_STATION);
            }

            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                return super.onMediaButtonEvent(intent);
            }
        });

        mediaSession.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null Intent comes when the system restarts a sticky service. Returning not-sticky here
        // keeps that restart from repeating.
        if (intent == null) return START_NOT_STICKY;

        final String action = intent.getAction();

        try {

            if (ACTION_PLAY.equals(action)) {

                String url = intent.getStringExtra(EXTRA_URL);
                if (url != null) {
                    lastUrl = url;
                    // Plays the new URL right away. The list and index below only set where next
                    // and previous step from.
                    playUrl(url);
                }

                ArrayList<String> incomingList = intent.getStringArrayListExtra(EXTRA_LIST);
                if (incomingList != null) {
                    stationList.clear();
                    stationList.addAll(incomingList);
                }

                // An absent index keeps the current one, so an ACTION_PLAY without an index still
                // continues from the previous position.
                currentIndex = intent.getIntExtra(EXTRA_INDEX, currentIndex);

            } else if (ACTION_STOP.equals(action)) {

                stopPlayback();
                // stopPlayback clears lastUrl before the service ends, so no reconnect can reopen
                // the stream.
                stopSelf();

            } else if (ACTION_PAUSE.equals(action)) {

                // A pause also cancels a reconnect that is waiting; resume opens the stream again.
                if (isReconnecting) {
                    // Clears every message and callback on the main handler, which here means the
                    // reconnect that is waiting.
                    mainHandler.removeCallbacksAndMessages(null);
                    isReconnecting = false;
                }
                if (player != null && player.isPlaying()) {
                    player.pause();
                    updatePlaybackState(false);
                }

            } else if (ACTION_RESUME.equals(action)) {

                resumePlayback();

            } else if (ACTION_TOGGLE.equals(action)) {

                // Returns before the try finishes but still asks to stay sticky.
                if (player == null) return START_STICKY;

                if (player.isPlaying()) {
                    player.pause();
                    updatePlaybackState(false);
                } else {
                    resumePlayback();
                }

            } else if (ACTION_NEXT_STATION.equals(action)) {

                if (!stationList.isEmpty()) {

                    // Wraps at the end of the list. With 3 stations at index 2, the index goes to
                    // 3, which is not below 3, so it becomes 0.
                    currentIndex++;
                    if (currentIndex >= stationList.size()) currentIndex = 0;

                    String url = stationList.get(currentIndex);
                    playUrl(url);

                } else {
                    sendBroadcast(new Intent("NEXT_STATION"));
                }

            } else if (ACTION_PREVIOUS_STATION.equals(action)) {

                if (!stationList.isEmpty()) {

                    currentIndex--;
                    // Wraps at the start of the list. With 3 stations at index 0, the index goes
                    // to -1 and becomes 2.
                    if (currentIndex < 0) currentIndex = stationList.size() - 1;

                    String url = stationList.get(currentIndex);
                    playUrl(url);

                } else {
                    sendBroadcast(new Intent("PREVIOUS_STATION"));
                }

            } else if (ACTION_VIDEO_TOGGLE.equals(action)) {

                toggleVideo();
            }

        } catch (Exception e) {

            // Any failure while handling a command is only logged, and the method still returns
            // START_STICKY.
            Log.e(TAG, "onStartCommand error: " + e.getMessage());
        }

        return START_STICKY;
    }

    private void playUrl(String url) {

        lastUrl = url;
        // Marks no reconnect as pending, so an error with the new URL can schedule a fresh one.
        isReconnecting = false;

        MediaItem mediaItem = MediaItem.fromUri(url);
        player.setMediaItem(mediaItem);
        player.prepare();
        Intent reqSurface = new Intent(ACTION_REQUEST_VIDEO_SURFACE);
// Asks the UI to attach a video surface between prepare and play, so video can be shown from the
// first frames.
sendBroadcast(reqSurface);
player.play();

        updatePlaybackState(true);
        startForegroundNotification("Воспроизведение", "Играет поток");
    }

    private void resumePlayback() {

        // After a failed stream the player is idle and has to be prepared again.
        if (player.getPlayerError() != null) player.prepare();
        player.play();
        updatePlaybackState(true);
        startForegroundNotification("Воспроизведение", "Играет поток");
    }

    private void scheduleReconnect() {

        // Only one reconnect is allowed to wait at a time. With no URL to reload, nothing is
        // scheduled.
        if (isReconnecting) return;
        if (lastUrl == null) return;

        isReconnecting = true;

        // Reposts the foreground notification with reconnecting text while the wait lasts.
        startForegroundNotification("Переподключение…", "Ожидание сети…");

        // The reconnect waits RECONNECT_DELAY_MS, which is 4000 ms, after the error.
        mainHandler.postDelayed(this::attemptReconnect, RECONNECT_DELAY_MS);
    }

    private void attemptReconnect() {

        if (lastUrl == null) {
            isReconnecting = false;
            return;
        }

        try {

            // Stopping first drops the failed state, so the item and prepare that follow start a
            // fresh load of lastUrl.
            player.stop();
            player.setMediaItem(MediaItem.fromUri(lastUrl));
            player.prepare();
            player.play();

            updatePlaybackState(true);
            startForegroundNotification("Воспроизведение", "Играет поток");

            // A stream that fails after this point is reported through onPlayerError, which
            // schedules the next attempt.
            isReconnecting = false;

        } catch (Exception e) {

            // The flag is cleared first so the guard in scheduleReconnect lets the retry through,
            // giving a new attempt every 4 s until one works.
            isReconnecting = false;
            scheduleReconnect();
        }
    }

    private void sendAction(String action) {

        Intent i = new Intent(this, PlayerService.class);
        i.setAction(action);
        startService(i);
    }

    private void startForegroundNotification(String title, String text) {

        Intent intent = new Intent(this, PlayerService.class)
                .setAction(ACTION_TOGGLE);

        // Request code 1 and the toggle action are the same on every call, so every repost reuses
        // one PendingIntent. FLAG_IMMUTABLE is required for PendingIntents on recent Android
        // versions.
        PendingIntent pi = PendingIntent.getService(
                this, 1, intent, PendingIntent.FLAG_IMMUTABLE
        );

        androidx.core.app.NotificationCompat.Builder notif = new androidx.core.app.NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setStyle(
                        new NotificationCompat.MediaStyle()
                                .setMediaSession(mediaSession.getSessionToken())
                                .setShowActionsInCompactView(0)
                )
                .addAction(android.R.drawable.ic_media_pause, "Пуск/Пауза", pi);

        // Reuses NOTIF_ID, so every call replaces the shown notification instead of adding a new
        // one.
        startForeground(NOTIF_ID, notif.build());
    }

    private void stopPlayback() {

        isReconnecting = false;
        // With lastUrl null, scheduleReconnect and attemptReconnect both do nothing.
        lastUrl = null;

        // Pauses rather than releasing, so the same player can be used again if the service
        // receives another command.
        player.pause();

        updatePlaybackState(false);

        // The argument true also removes the ongoing notification.
        stopForeground(true);
    }

    private void toggleVideo() {
    if (player == null) return;
    videoEnabled = !videoEnabled;
    if (videoEnabled) {
        // сигнал для UI – пусть он привяжет SurfaceView
        Intent reqSurface = new Intent(ACTION_REQUEST_VIDEO_SURFACE);
        sendBroadcast(reqSurface);
    } else {
        // Turning video off only detaches the surface through PlayerHolder. Audio keeps playing.
        PlayerHolder.clearVideoSurface();
    }
}

    private void updatePlaybackState(boolean playing) {

        PlaybackStateCompat.Builder pb = new PlaybackStateCompat.Builder()
                .setState(
                        playing
                                ? PlaybackStateCompat.STATE_PLAYING
                                : PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        1f
                )
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
);

        mediaSession.setPlaybackState(pb.build());
    }

    @Override
    public void onDestroy() {

        if (player != null) {
            try {
                // An exception during release is ignored so that the session and the wake lock
                // below are still released.
                player.release();
            } catch (Exception ignored) {}
            player = null;
        }

        if (mediaSession != null) mediaSession.release();
        // Checking isHeld first avoids releasing a lock that is not held, which would throw.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();

        super.onDestroy();
    }

    private void createChannel() {

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8 (API 26). Earlier versions use the
        // notification without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Воспроизведение",
                    NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
    }
}
