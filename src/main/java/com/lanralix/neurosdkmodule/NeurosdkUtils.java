package com.lanralix.neurosdkmodule;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings the module stores, kept in SharedPreferences so that they outlive the app.
 */
public class NeurosdkUtils {
    private static final String PREFS = "neurosdkmodule";
    private static final String REDIRECT_PHONE_CALL = "redirect_phone_call";
    private static final String REDIRECT_SMS = "redirect_sms";
    private static final String REDIRECT_NOTIFICATIONS = "redirect_notifications";
    private static final String ECG_TIME_LONG_MIN = "ecg_time_long_min";
    private static final String DATA_LOAD_PACK_SIZE = "data_load_pack_size";

    public static double getCurrentTimeSec() {
        return System.currentTimeMillis() / 1000.0;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isRedirectPhoneCallEnabled(Context context) {
        return prefs(context).getBoolean(REDIRECT_PHONE_CALL, false);
    }

    public static void setRedirectPhoneCallEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(REDIRECT_PHONE_CALL, enabled).apply();
    }

    public static boolean isRedirectSmsEnabled(Context context) {
        return prefs(context).getBoolean(REDIRECT_SMS, false);
    }

    public static void setRedirectSmsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(REDIRECT_SMS, enabled).apply();
    }

    public static boolean isRedirectNotificationsEnabled(Context context) {
        return prefs(context).getBoolean(REDIRECT_NOTIFICATIONS, false);
    }

    public static void setRedirectNotificationsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(REDIRECT_NOTIFICATIONS, enabled).apply();
    }

    /** The ECG length in minutes; the module keeps it at 2 or more. */
    public static int getEcgTimeLongMin(Context context) {
        return prefs(context).getInt(ECG_TIME_LONG_MIN, 2);
    }

    public static void setEcgTimeLongMin(Context context, int minutes) {
        prefs(context).edit().putInt(ECG_TIME_LONG_MIN, minutes).apply();
    }

    /** The data-load pack size; the module keeps it between 1 and 5000. */
    public static int getDataLoadPackSize(Context context) {
        return prefs(context).getInt(DATA_LOAD_PACK_SIZE, NeurosdkDataLoad.PACKET_SIZE);
    }

    public static void setDataLoadPackSize(Context context, int packSize) {
        prefs(context).edit().putInt(DATA_LOAD_PACK_SIZE, packSize).apply();
    }
}
