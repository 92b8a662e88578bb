package com.lanralix.neurosdkmodule.phone;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdkmodule.NeurosdkUtils;

/**
 * Redirects to the band, as messages, a ringing call and the notifications that
 * NotificationService broadcasts, each while its switch is on and a band is selected.
 */
public class PhoneReceiver extends BroadcastReceiver {
    /** The band's message types. */
    public static final int MESSAGE_TYPE_CALL = 1;
    public static final int MESSAGE_TYPE_SMS = 2;
    public static final int MESSAGE_TYPE_NOTIFICATION = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || !NBLEClient.getInstance().isDeviceSelected()) {
            return;
        }

        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            // The state comes once without the number too; only the one with the number is sent.
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            if (NeurosdkUtils.isRedirectPhoneCallEnabled(context) && number != null
                    && TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                NBLEClient.getInstance().sendMessageToDevice(MESSAGE_TYPE_CALL, callerName(context, number), number, null);
            }
        } else if (action.equals(NotificationService.ACTION_RECEIVED)) {
            String packageName = intent.getStringExtra(NotificationService.EXTRA_PACKAGE);
            boolean isSms = packageName != null && packageName.equals(Telephony.Sms.getDefaultSmsPackage(context));
            if (isSms ? NeurosdkUtils.isRedirectSmsEnabled(context) : NeurosdkUtils.isRedirectNotificationsEnabled(context)) {
                NBLEClient.getInstance().sendMessageToDevice(isSms ? MESSAGE_TYPE_SMS : MESSAGE_TYPE_NOTIFICATION,
                        intent.getStringExtra(NotificationService.EXTRA_TITLE),
                        intent.getStringExtra(NotificationService.EXTRA_TEXT), null);
            }
        }
    }

    /** The contact's name for the number where READ_CONTACTS is granted and one is found, else the number. */
    private static String callerName(Context context, String number) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return number;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return number;
    }
}
