/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/** The SDK's service, which keeps it running while the app is in the background (service mode). */
public class ServiceNeuroSdk extends Service {
    private static final String CHANNEL_ID = "neurosdk_service";
    static ServiceListener listener = null;
    static boolean foreground = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground && listener != null) {
            Notification notification = listener.onNotificationCreate();
            if (notification == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                            CHANNEL_ID, listener.getNotificationTitle(), NotificationManager.IMPORTANCE_LOW));
                }
                notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(listener.getNotificationTitle())
                        .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                        .setOngoing(true)
                        .build();
            }
            startForeground(listener.getNotificationId(), notification);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public interface ServiceListener {
        Notification onNotificationCreate();

        int getNotificationId();

        String getNotificationTitle();
    }
}
