package com.lanralix.neurosdkmodule.phone;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Broadcasts each notification posted inside the app, with its package, title and text, for
 * PhoneReceiver to redirect to the band.
 */
public class NotificationService extends NotificationListenerService {
    public static final String ACTION_RECEIVED = "com.neurosdkmodule.NotificationService.received";
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        Intent intent = new Intent(ACTION_RECEIVED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_PACKAGE, sbn.getPackageName());
        intent.putExtra(EXTRA_TITLE, String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE, "")));
        intent.putExtra(EXTRA_TEXT, String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT, "")));
        sendBroadcast(intent);
    }
}
