/*
 * Default service listener that only logs both callbacks; the class is not final, so callers can
 * subclass it to act on the player.
 */
package com.lorderel.app.bas;

import android.util.Log;

import com.lorderel.app.ABPlayer;

public class AudioServiceListener implements AudioService.ServiceListener {
    @Override
    public void onPlayerReady(ABPlayer mediaPlayer, AudioService audioService) {
        Log.d(AudioService.TAG, "AudioServiceListener.onPlayerReady mediaPlayer=" + mediaPlayer + ", audioService=" + audioService);

    }

    @Override
    public void onDisconnected() {
        Log.d(AudioService.TAG, "AudioServiceListener.onDisconnected");
    }
}
