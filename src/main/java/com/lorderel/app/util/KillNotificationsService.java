/*
 * A started service that can't be bound. Its only job is to cancel the playback notification, by
 * AudioService's id, when the user removes the app's task or when the service is destroyed.
 */
package com.lorderel.app.util;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lorderel.app.bas.AudioService;

/**
 * Removes the playback notification when the app's task is swiped away or the service ends, so
 * no notification is left for a player that no longer runs.
 */
public class KillNotificationsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the process, the service is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        cancelNotification();
        // stopSelf leads to onDestroy, which cancels the same notification again; cancelling a
        // notification that is already gone does nothing.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        cancelNotification();
        super.onDestroy();
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification with AudioService.NOTIFICATION_ID is cancelled; other
        // notifications of the app stay.
        notificationManager.cancel(AudioService.NOTIFICATION_ID);
    }
}
