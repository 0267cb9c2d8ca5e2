/*
 * Turns media-button broadcasts into commands for PlayerService. It reads the KeyEvent from the
 * intent, ignores every event that is not a press, and maps each known key code to one
 * PlayerService action. It then starts the service with that action, and unknown keys are only
 * logged.
 */
package org.teldeto.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

public class KeyEventReceiver extends BroadcastReceiver {
    private static final String TAG = "KeyEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) return;
        
        // A single press sends both DOWN and UP, so acting on DOWN alone sends one command per
        // press.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return; // handle only DOWN
        
        int keyCode = event.getKeyCode();
        // The explicit intent always targets PlayerService, and the switch below sets only which
        // action it carries.
        Intent serviceIntent = new Intent(context, PlayerService.class);
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                serviceIntent.setAction(PlayerService.ACTION_RESUME);
                break;
            // A headset's single button gets the same toggle as play/pause.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                serviceIntent.setAction(PlayerService.ACTION_TOGGLE);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                serviceIntent.setAction(PlayerService.ACTION_PAUSE);
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                serviceIntent.setAction(PlayerService.ACTION_STOP);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                serviceIntent.setAction(PlayerService.ACTION_NEXT_STATION);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                serviceIntent.setAction(PlayerService.ACTION_PREVIOUS_STATION);
                break;
            default:
                // Returning here means no service is started for unmapped keys.
                Log.d(TAG, "Unhandled key event: " + keyCode);
                return;
        }
        
        // From API 26 on, startService is restricted for background apps, so that path goes
        // through startForegroundService. Older versions call startService directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
