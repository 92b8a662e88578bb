/*
 * Sends a ringing phone-state broadcast and posts notifications straight into the app's
 * NotificationService, then reads what reached the band from the client's log lines. The test
 * checks three things: nothing is forwarded while the switches are off, each switch covers only
 * its own source, and the switches and receivers still work after a module restart.
 */
package com.lanralix.neurosdkmodule;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.lanralix.neurosdk.neyrox.NeyroxLog;
import com.lanralix.neurosdkmodule.phone.NotificationService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephony;

/** Job 16: a call, an SMS and an app's notification reach the band while their switch is on. */
public class RedirectsTest extends ModuleTestBase {

    private void ring(String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        activity.sendBroadcast(intent);
        idle(1000);
    }

    private void notify(String packageName, String title, String text) {
        Notification notification = new Notification.Builder(activity, "channel")
                .setContentTitle(title).setContentText(text).build();
        // A fresh service is built for each notification, and its onNotificationPosted is called
        // directly, as the system would on a post.
        Robolectric.setupService(NotificationService.class).onNotificationPosted(new StatusBarNotification(
                packageName, packageName, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0));
        idle(1000);
    }

    private List<String> bandMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NeyroxLog.TAG)) {
            if (item.msg.contains("<- message")) {
                // Skips the three characters of "<- ", so "<- message 1: +100: +100" becomes
                // "message 1: +100: +100".
                messages.add(item.msg.substring(item.msg.indexOf("<- message") + 3));
            }
        }
        return messages;
    }

    @Test
    public void callsSmsAndNotificationsReachTheBandWhileTheirSwitchIsOn() throws Exception {
        // Makes notifications from this package count as SMS.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        // Messages are read from the log, so logging must be on.
        module.neuroSetLogEnabled(true);
        connect(BAND_A);
        ring("+100");
        notify("com.example.sms", "Ann", "Hello");
        notify("com.example.chat", "Bob", "Hi");
        assertEquals(0, bandMessages().size());
        assertEquals(false, answer(cb -> module.neuroGetSettingRedirectPhoneCall(cb)).get("enabled"));

        answer(cb -> module.neuroSettingRedirectPhoneCall(true, cb));
        answer(cb -> module.neuroSettingRedirectSms(true, cb));
        ring("+100");
        notify("com.example.sms", "Ann", "Hello");
        notify("com.example.chat", "Bob", "Hi");
        // A call goes out as type 1, with the number as both title and text, and the SMS app's
        // notification goes out as type 2. The chat notification is held back while notifications
        // are off.
        assertEquals("[message 1: +100: +100, message 2: Ann: Hello]", bandMessages().toString());

        answer(cb -> module.neuroSettingRedirectNotifications(true, cb));
        answer(cb -> module.neuroSettingRedirectSms(false, cb));
        // Band A stays connected through the restart, and the switches set before it must still
        // hold.
        restartModule();
        ring("+200");
        notify("com.example.sms", "Ann", "Again");
        notify("com.example.chat", "Bob", "Hi");
        // After the restart the call and the chat notification arrive, the chat one as type 3. The
        // SMS one is dropped even though notifications are on.
        assertEquals("[message 1: +100: +100, message 2: Ann: Hello, message 1: +200: +200, message 3: Bob: Hi]",
                bandMessages().toString());
        assertEquals(true, answer(cb -> module.neuroGetSettingRedirectPhoneCall(cb)).get("enabled"));
        assertEquals(false, answer(cb -> module.neuroGetSettingRedirectSms(cb)).get("enabled"));
        assertEquals(true, answer(cb -> module.neuroGetSettingRedirectNotifications(cb)).get("enabled"));
    }
}
