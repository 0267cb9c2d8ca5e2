/*
 * Keeps one ExoPlayer in a static field so that components can share it. The surface calls do
 * nothing until a player is set.
 */
package org.teldeto.app;

import android.view.Surface;

import com.google.android.exoplayer2.ExoPlayer;

public class PlayerHolder {
    private static ExoPlayer player;
    public static void set(ExoPlayer p) { player = p; }
    public static ExoPlayer get() { return player; }
    public static void setVideoSurface(Surface surface) {
        if (player != null) {
            player.setVideoSurface(surface);
        }
    }
    public static void clearVideoSurface() {
        if (player != null) {
            player.clearVideoSurface();
        }
    }
}
