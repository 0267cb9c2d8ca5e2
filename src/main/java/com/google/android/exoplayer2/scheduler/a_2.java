package com.google.android.exoplayer2.scheduler;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.time.Duration;

/**
 * Call timeouts of the app's HTTP clients, the foreground start of the player service and its
 * notification channel. The service's start and channel parts need API 26.
 */
public final class a_2 {
    /** Whole-call timeout of one directory listing request. */
    public static Duration l() {
        return Duration.ofSeconds(30);
    }

    /** Whole-call timeout of one playlist request. */
    public static Duration x() {
        return Duration.ofSeconds(15);
    }

    /** Starts the service as a foreground service, as background apps must from API 26. */
    public static void r(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /** The channel of the player's notifications; its id is PlayerService's CHANNEL_ID. */
    public static NotificationChannel e() {
        return new NotificationChannel("player_channel", "Воспроизведение",
                NotificationManager.IMPORTANCE_LOW);
    }
}
