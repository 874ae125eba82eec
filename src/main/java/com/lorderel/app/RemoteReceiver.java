/*
 * Turns media button broadcasts into AudioService actions. It keeps only a first key-down, checks
 * that HomeActivity holds both a player and the service, then picks an action from the key code
 * and the player's current state. It starts AudioService with that action. Keys that map to no
 * action are only logged.
 */
package com.lorderel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.lorderel.app.bas.AudioService;

/**
 * Media button receiver of AudioService's media session. A key press is passed on to the running
 * AudioService as the same action its notification buttons send, so the player, the session
 * state, the notification and the player screen all change together.
 */
public class RemoteReceiver extends BroadcastReceiver {
    public static final String TAG = RemoteReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the first key-down acts; repeats and key-ups are ignored.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
            return;
        }

        // Without a player there is no playback to control, as in AudioService's bluetooth
        // receiver.
        if (HomeActivity.mp == null || HomeActivity.audioService == null) {
            return;
        }

        // Read once, so the play and pause keys send only an action that changes the state. For
        // example, PLAY while already playing sends nothing.
        boolean playing = HomeActivity.mp.isPlaying();
        String action = null;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!playing)
                    action = AudioService.PLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (playing)
                    action = AudioService.PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // The headset hook acts as the same play/pause toggle.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                action = playing ? AudioService.PAUSE : AudioService.PLAY;
                break;
            // Like the session callback, next and previous skip 30 s within the track.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = AudioService.FORWARD;
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = AudioService.REWIND;
                break;
            default:
                break;
        }

        // action is still null here for an unmapped key, or for a play or pause key that matches
        // the current state.
        Log.d(TAG, "onReceive keycode=" + event.getKeyCode() + ", action=" + action);

        if (action != null) {
            // startService hands the action to AudioService's onStartCommand, the same path the
            // notification buttons use.
            Intent service = new Intent(context, AudioService.class);
            service.setAction(action);
            context.startService(service);
        }
    }
}
