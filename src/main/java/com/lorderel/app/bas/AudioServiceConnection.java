/*
 * Holds one client's binding to AudioService, recording the service instance and a bound flag and
 * passing connect and disconnect events to an optional listener.
 */
package com.lorderel.app.bas;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AudioServiceConnection implements ServiceConnection {
    AudioService audioService = null;

    boolean bound = false;

    AudioServiceListener listener;

    public AudioServiceConnection(AudioServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only for the local ServiceBinder returned by AudioService.onBind.
        AudioService.ServiceBinder binder = (AudioService.ServiceBinder) service;
        audioService = binder.getService();
        bound = true;

        if (listener != null)
            listener.onPlayerReady(audioService.getMediaPlayer(), audioService);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bound = false;
        audioService = null;

        if (listener != null)
            listener.onDisconnected();
    }

    /**
     * True only between onServiceConnected and onServiceDisconnected.
     */
    public boolean connected() {
        return bound && audioService != null;
    }

    public AudioService getService() {
        return audioService;
    }
}
