/*
 * Connects a host app to the neurosdk BLE client. Public neuro* methods check BLE support and
 * device selection, call NBLEClient, and answer once through a NeuroCallbackValue map that carries
 * resultCode. Longer flows run asynchronously: search, connection, permission prompts, service
 * mode and firmware updates start with package-scoped broadcasts, and receiverUi turns the replies
 * into "neuroSdkEvent" maps keyed by "state" for the single event listener. The permission and
 * search flows share flag fields, which the activity-result and permission-result handlers read to
 * decide between retrying through a broadcast and sending an end event. All wiring is done once
 * when the singleton is constructed, so the no-argument getInstance returns null until a factory
 * method has run.
 */
package com.lanralix.neurosdkmodule;

import android.Manifest;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.lanralix.neurosdk.NBLEClient;
import com.lanralix.neurosdk.NeuroBLECapabilities;
import com.lanralix.neurosdk.NeuroBLEDataResponse;
import com.lanralix.neurosdk.ServiceNeuroSdk;
import com.lanralix.neurosdk.data.SdkJsonData;
import com.lanralix.neurosdk.def.NeuroDeviceInfo;
import com.lanralix.neurosdk.neuro.ble.BLEDeviceItem;
import com.lanralix.neurosdk.neyrox.NeyroxLog;
import com.lanralix.neurosdk.ota.FwareSettings;
import com.lanralix.neurosdk.ota.OTAFileManager;
import com.lanralix.neurosdkmodule.phone.NotificationService;
import com.lanralix.neurosdkmodule.phone.PhoneReceiver;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Module between the app and the neurosdk BLE client:
 * results are returned through callbacks and "neuroSdkEvent" events.
 */
public class NeurosdkModule
{
    public static final String NAME = "NeurosdkModule";
    /**
     * Static and overwritten with the real package name in sdkInitialize and registerReceiverUi.
     * mySendBroadcast and neuroConnectDevice set it as the intent's target package, so those
     * broadcasts reach only components of this app. The initial literal applies only before
     * initialization.
     */
    public static String packageName = "com.neyrox.app";

    /**
     * The single module. Both factory methods create it only when it is still null. No lock
     * surrounds that check.
     */
    private static NeurosdkModule instance = null;

    /**
     * Source of the current activity, which the permission checks and settings screens need.
     * getInstance(appContext) can replace it later.
     */
    private NeurosdkContext appContext;
    /**
     * The application context is used for receiver registration, broadcasts and stored settings,
     * so they do not depend on the lifetime of any one activity.
     */
    private Context mainContext;

    /**
     * When an instance already exists, the given context is ignored. getInstance(appContext)
     * behaves differently because it rebinds the contexts on every call.
     */
    public static void createInstance(@NotNull NeurosdkContext appContext)
    {
        if (instance == null)
        {
            instance = new NeurosdkModule(appContext);
        }
    }

    /**
     * Returns null until createInstance or getInstance(appContext) has run at least once.
     */
    @SuppressWarnings({"ClassEscapesDefinedScope", "unused"})
    public static NeurosdkModule getInstance() {
        return instance;
    }

    /**
     * Creates the module on the first call and then always rebinds both contexts to the argument.
     * A later activity's context therefore replaces the old one for permission dialogs and
     * settings screens. On the first call the constructor has already set the same values, so the
     * assignments below repeat them.
     */
    public static NeurosdkModule getInstance(@NotNull NeurosdkContext appContext)
    {
        if (instance == null) {
            instance = new NeurosdkModule(appContext);
        }
        instance.appContext = appContext;
        instance.mainContext = appContext.getApplicationContext();
        return instance;
    }

    /**
     * Java runs the field initializers (neurosdkMeas, neurosdkEcg, receiverUi, receiverPhone and
     * the rest) before this body, so sdkInitialize can use them.
     */
    private NeurosdkModule(@NotNull NeurosdkContext appContext)
    {
        this.appContext = appContext;
        this.mainContext = appContext.getApplicationContext();
        sdkInitialize();
    }

    private static final String TAG = NAME;

    private void sdkInitialize()
    {
        Log.d("SMG", "NeurosdkModuleImpl sdkInitialize");
        // Read before any broadcast is sent so that mySendBroadcast targets this app.
        // registerReceiverUi reads the same value again when it builds the action strings.
        packageName = mainContext.getPackageName();
        NeyroxLog.log("SDK: packageName = " + packageName);

        // Every construction resets demo mode to false and passes that value to initClient. Only
        // neuroSetDemoMode can turn it on afterwards.
        isDemoMode = false;
        NBLEClient.getInstance().initClient(this.mainContext, false, isDemoMode);

        // The search helper must exist before neuroStartSearch broadcasts to it and before
        // onFoundDevice calls NeurosdkBLESearch.getInstance().
        NeurosdkBLESearch.createInstance(this.mainContext);

        // On a fresh instance isRegisteredUi is false, so the unregister does nothing. The pair
        // leaves exactly one registration in place. Registering also builds the package-prefixed
        // REPEAT_* and SET_SERVICE_MODE action strings, which any later mySendBroadcast of those
        // actions depends on.
        unregisterReceiverUi();
        registerReceiverUi();

        // Connects the measurement, ECG and data-load helpers to sendEvent so that their output
        // reaches the event listener.
        initNeuroBLEClientListeners();

        // The phone receiver is registered at startup only when at least one of the three redirect
        // settings is stored as enabled. After that, the neuroSettingRedirect* methods keep the
        // registration in step with the settings.
        if (NeurosdkUtils.isRedirectPhoneCallEnabled(mainContext) || NeurosdkUtils.isRedirectSmsEnabled(mainContext)
            || NeurosdkUtils.isRedirectNotificationsEnabled(mainContext))
        {
            registerReceiverPhone();
        }

        // The host reaches this object through getNeurosdkActivityEventListener and forwards
        // activity and permission results to it. myOnActivityResult and
        // myOnRequestPermissionsResult are called only from here, so without that forwarding the
        // search and permission retry flows never continue.
        neurosdkActivityEventListener = new NeurosdkActivityEventListener()
        {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent intent)
            {
                return myOnActivityResult(requestCode, resultCode, intent);
            }

            @Override
            public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
            {
                return myOnRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        };
        // Only onHostDestroy does any work: it lets the measurement helper release its resources.
        // Resume and pause only log.
        neurosdkLifecycleEventListener = new NeurosdkLifecycleEventListener()
        {

            @Override
            public void onHostResume()
            {
                Log.d("SMG", "NeurosdkModuleImpl onHostResume");
            }

            @Override
            public void onHostPause()
            {
                Log.d("SMG", "NeurosdkModuleImpl onHostPause");
            }

            @Override
            public void onHostDestroy()
            {
                Log.d("SMG", "NeurosdkModuleImpl onHostDestroy");
                neurosdkMeas.onDestroy();
            }
        };
        Log.d("SMG", "NeurosdkModuleImpl sdkInitialize end");
    }

    private NeurosdkActivityEventListener neurosdkActivityEventListener;
    public NeurosdkActivityEventListener getNeurosdkActivityEventListener() {
        return neurosdkActivityEventListener;
    }

    private NeurosdkLifecycleEventListener neurosdkLifecycleEventListener;
    public NeurosdkLifecycleEventListener getNeurosdkLifecycleEventListener() {
        return neurosdkLifecycleEventListener;
    }

    /**
     * The eventName argument is not passed on. Every event reaches eventListener.onEvent as the
     * params map alone, so receivers tell events apart by its "state" entry. With no listener set,
     * the event is dropped. Exceptions thrown by the listener are printed and swallowed, so they
     * cannot escape into the broadcast receiver or an SDK response thread.
     */
    private void sendEvent(String eventName, @Nullable Map<String, Object> params)
    {
        if (eventListener != null) {
            try {
                eventListener.onEvent(params);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The helpers are created when the field is initialized; their listeners are attached in
     * initNeuroBLEClientListeners. neurosdkMeas.onDestroy is called from the lifecycle listener.
     */
    private NeurosdkMeas neurosdkMeas = new NeurosdkMeas();
    private NeurosdkEcg neurosdkEcg = new NeurosdkEcg();
    private NeurosdkDataLoad neurosdkDataLoad = new NeurosdkDataLoad();

    /**
     * The measurement and ECG listeners put "state" into the map the helper passes in. That map
     * must be mutable, and the helper's own map is changed. End and stop notifications build fresh
     * maps. Data-load maps are forwarded unchanged, so they must already carry their own "state".
     */
    private void initNeuroBLEClientListeners()
    {
        //---------------------------------------------------------------------
        neurosdkMeas.init();
        neurosdkMeas.setListener(new NeurosdkMeas.Listener() {
            @Override
            public void onDataReady(Map<String, Object> params)
            {
                // Writing into the helper's map rather than a copy means that the helper sees
                // "state" in the map afterwards if it keeps the map.
                params.put("state", "ON_MEAS");
                sendEvent("neuroSdkEvent", params);
            }

            @Override
            public void onDataEnd()
            {
                Map<String, Object> params = new HashMap<>();
                params.put("state", "ON_MEAS_END");
                sendEvent("neuroSdkEvent", params);
            }
        });
        neurosdkEcg.setListener(new NeurosdkEcg.Listener() {
            @Override
            public void onDataReady(Map<String, Object> params)
            {
                params.put("state", "ON_ECG");
                sendEvent("neuroSdkEvent", params);
            }

            @Override
            public void onStopEcg()
            {
                Map<String, Object> params = new HashMap<>();
                params.put("state", "ON_ECG_STOPPED");
                sendEvent("neuroSdkEvent", params);
            }
        });
        neurosdkDataLoad.setListener(new NeurosdkDataLoad.Listener() {
            @Override
            public void onDataLoad(Map<String, Object> params)
            {
                Log.d("SDK", "NeurosdkDataLoad: onDataLoad: " + params.toString());
                sendEvent("neuroSdkEvent", params);
            }

            // Lets the data-load helper answer the NeuroCallbackValue that neuroDataLoadStart
            // passed to it. The answer is a map with "type" and "resultCode", for example {type:
            // 3, resultCode: 0} for type 3 and code 0.
            @Override
            public void invokeCallback(NeuroCallbackValue callback, int code, int type)
            {
                try {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("type", type);
                    callBackInvoke(callback, code, map);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a map whose only entry is resultCode. A null callback is skipped, and an exception
     * from the callback is printed, so the caller's own try/catch rarely sees one.
     */
    private void callBackInvoke(NeuroCallbackValue callBack, int code)
    {
        if (callBack == null) {
            return;
        }
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("resultCode", code);

            callBack.callback(map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds resultCode to the caller's map, replacing any earlier value, so the map must be
     * mutable. A null callback is skipped.
     */
    private void callBackInvoke(NeuroCallbackValue callBack, int code, Map<String, Object> map)
    {
        if (callBack == null) {
            return;
        }
        try {
            map.put("resultCode", code);
            callBack.callback(map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Passes the map through untouched, so the caller must already have put resultCode into it.
     */
    private void callBackInvoke(NeuroCallbackValue callBack, Map<String, Object> map)
    {
        if (callBack == null) {
            return;
        }
        try {
            callBack.callback(map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A single slot. addEventListener replaces any previous listener instead of adding a second
     * one.
     */
    private NeurosdkEventListener eventListener = null;

    public void addEventListener(NeurosdkEventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    public void removeEventListener()
    {
        this.eventListener = null;
    }

    //#####################################################################

    public void neuroGetPlatformInfo(NeuroCallbackValue callBack)
    {
        // Always answers resultCode 0 with no other fields.
        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //#####################################################################

    private boolean isDemoMode = false;
    /**
     * While demo mode is on, neuroStartSearch and startSearchAgainOnEvent skip the BLE and
     * location checks. A null Boolean throws NullPointerException when it is unboxed into the
     * field.
     */
    public void neuroSetDemoMode(Boolean enabled) {
        isDemoMode = enabled;
        NBLEClient.getInstance().setDemoMode(enabled);
    }

    public void neuroSetLogEnabled(Boolean enabled) {
        NBLEClient.getInstance().setLogEnabled(enabled);
    }

    // Service mode control
    private boolean isServiceMode = false;
    /**
     * The service-mode settings are kept in fields because the client call happens later, in
     * onSetServiceMode, when receiverUi handles SET_SERVICE_MODE. The id 707 is used until
     * neuroSetServiceMode supplies one.
     */
    private boolean isServiceForeground = false;
    private int idServiceNotification = 707;

    /**
     * Kept until onSetServiceMode answers it. A second neuroSetServiceMode before the broadcast
     * arrives replaces it, and then only the newer caller is answered.
     */
    private NeuroCallbackValue callbackOnSetServiceMode = null;

    /**
     * Applies the stored mode through the client. Its listener supplies the stored notification id
     * and the application label as the notification title. The answer reports the resulting mode,
     * not success: after a disable request that took effect, isInServiceMode is false and the
     * caller receives 1.
     */
    private void onSetServiceMode()
    {
        Log.d("SDK", "neuroSetServiceMode: onSetServiceMode");
        NBLEClient.getInstance().setServiceMode(isServiceMode, isServiceForeground,
                new ServiceNeuroSdk.ServiceListener() {
                    @Override
                    public Notification onNotificationCreate()
                    {
                        return null;
                    }

                    @Override
                    public int getNotificationId()
                    {
                        return idServiceNotification;
                    }

                    @Override
                    public String getNotificationTitle()
                    {
                        return getApplicationName(mainContext);
                    }
                });

        try {
            callBackInvoke(callbackOnSetServiceMode, NBLEClient.getInstance().isInServiceMode() ? 0 : 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only stores the arguments and sends a broadcast. The caller is answered asynchronously,
     * after receiverUi runs onSetServiceMode. Null Boolean arguments throw NullPointerException
     * when unboxed.
     */
    public void neuroSetServiceMode(Boolean enabled, Boolean foreground, int id, NeuroCallbackValue callBack)
    {
        isServiceMode = enabled;
        isServiceForeground = foreground;
        idServiceNotification = id;

        callbackOnSetServiceMode = callBack;

        Log.d("SDK", "neuroSetServiceMode: " + enabled + ", " + foreground + ", " + id);
        mySendBroadcast(SET_SERVICE_MODE);
    }

    // Utility methods
    public static String getApplicationName(Context context)
    {
        // When labelRes is 0, the label is a literal string held in nonLocalizedLabel. Otherwise
        // the string resource is resolved for the current locale. If labelRes is 0 and
        // nonLocalizedLabel is null, toString throws NullPointerException.
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * setPackage limits delivery to this app. Delivery is asynchronous: receiverUi runs after the
     * calling method has returned, on the main thread by default for context-registered receivers.
     * Send failures are printed and swallowed.
     */
    private void mySendBroadcast(String action)
    {
        try {
            Intent intent = new Intent(action);
            intent.setPackage(packageName);
            mainContext.sendBroadcast(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //#####################################################################

    private boolean isOnPermissionsRequest = false;
    /**
     * Shared state of the permission flow. isOnPermissionsRequest stays true while results may
     * still arrive. The callback is answered once and then cleared. isOnPermissionsRequestAll
     * chooses between the general permissions (true) and the single group in groupPermissions
     * (false).
     */
    private NeuroCallbackValue callbackOnPermissionsRequest = null;
    private boolean isOnPermissionsRequestAll = true;
    private int groupPermissions = 0;

    /**
     * Resets the "already checked" marks so that checkGeneralPermissions asks again. The broadcast
     * then reaches receiverUi, and because the callback is still set there,
     * onRequestPermissionsFirst runs.
     */
    public void neuroRequestPermissions(NeuroCallbackValue callBack)
    {
        isOnPermissionsRequestAll = true;

        isOnPermissionsRequest = true;
        callbackOnPermissionsRequest = callBack;

        NeurosdkPermissions.resetGeneralPermissionsChecked();

        mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
    }

    /**
     * The first step of a permission request; it always clears the callback. A result of 0 answers
     * the caller, sends the end event and closes the flow. Any other result answers the caller but
     * leaves isOnPermissionsRequest true. Later permission or activity results then send
     * REPEAT_PERMISSIONS_REQUEST again, and receiverUi re-checks in its second branch because the
     * callback is now null.
     */
    private void onRequestPermissionsFirst()
    {
        int res;
        // The group path calls requestGroupPermissionsEnabled, with the current activity, for the
        // group chosen in neuroRequestPermissionsGroup.
        if (isOnPermissionsRequestAll) {
            res = NeurosdkPermissions.checkGeneralPermissions(mainContext, appContext.getCurrentActivity());
        } else {
            res = NeurosdkPermissions.requestGroupPermissionsEnabled(groupPermissions, mainContext, appContext.getCurrentActivity());
        }

        Log.d("NeurosdkModule", "onRequestPermissionsFirst: permission check result (res): " + res +
                ", current isOnPermissionsRequest: " + isOnPermissionsRequest);

        if (res == 0)
        { // Has all necessary permissions
            try {
                if (isOnPermissionsRequestAll) {
                    callBackInvoke(callbackOnPermissionsRequest, 0);
                } else {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("type", groupPermissions);
                    callBackInvoke(callbackOnPermissionsRequest, 0, map);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (isOnPermissionsRequest) {
                sendSdkStatePermissionsChangeEvent();
            }

            // Clearing both fields ends the flow. Later permission results then no longer send
            // REPEAT_PERMISSIONS_REQUEST.
            callbackOnPermissionsRequest = null;
            isOnPermissionsRequest = false;
            Log.d("NeurosdkModule", "onRequestPermissionsFirst: All permissions were granted (or group processed). isOnPermissionsRequest set to false.");
            return;
        }

        // Some permission is still missing: the request stays active (isOnPermissionsRequest remains true).
        try {
            // A group request answers resultCode 0 with "type" in both branches, so the caller
            // learns the group's state from the ON_REQUEST_GROUP_END event. For the general
            // request, 1 here means permissions are still missing.
            if (isOnPermissionsRequestAll) {
                callBackInvoke(callbackOnPermissionsRequest, 1);
            } else {
                HashMap<String, Object> map = new HashMap<>();
                map.put("type", groupPermissions);
                callBackInvoke(callbackOnPermissionsRequest, 0, map);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The callback is answered only once; later results are sent as events.
        callbackOnPermissionsRequest = null;
        Log.d("NeurosdkModule", "onRequestPermissionsFirst: Permissions request initiated/ongoing (res != Code_OK). isOnPermissionsRequest remains true.");
    }

    /**
     * The general request reports ON_REQUEST_END with result 0 when all general permissions are
     * enabled and 1 otherwise. A group request reports ON_REQUEST_GROUP_END with the group type
     * and whatever isGroupPermissionsEnabled returns. Both are read at the time the event is sent.
     */
    private void sendSdkStatePermissionsChangeEvent()
    {
        Map<String, Object> params = new HashMap<>();
        String eventState = "";
        if (isOnPermissionsRequestAll) {
            eventState = "ON_REQUEST_END";
            params.put("state", eventState);
            params.put("result", NeurosdkPermissions.isAllGeneralPermissionsEnabled() ? 0 : 1);
        } else {
            eventState = "ON_REQUEST_GROUP_END";
            params.put("state", eventState);
            params.put("type", groupPermissions);
            params.put("result", NeurosdkPermissions.isGroupPermissionsEnabled(groupPermissions, mainContext));
        }
        Log.d("NeurosdkModule", "sendSdkStatePermissionsChangeEvent: Sending " + eventState +
                " with result: " + params.get("result") +
                ". Current isOnPermissionsRequest: " + isOnPermissionsRequest);
        sendEvent("neuroSdkEvent", params);
    }

    /**
     * Checks without prompting. Whatever isGroupPermissionsEnabled returns is sent as resultCode,
     * next to the requested type.
     */
    public void neuroCheckPermissionsGroup(int type, NeuroCallbackValue callBack)
    {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("type", type);
            map.put("resultCode", NeurosdkPermissions.isGroupPermissionsEnabled(type, mainContext));
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * resultCode is whatever showActivitySettings returns. If that call throws, the catch answers
     * 1, so the caller still gets exactly one answer, since callBackInvoke swallows its own
     * callback exceptions. Returning from settings screens with request code 119, 122 or 124
     * produces ON_RETURN_FROM_SETTINGS in myOnActivityResult.
     */
    public void neuroShowAppSettings(NeuroCallbackValue callBack)
    {
        try {
            callBackInvoke(callBack, NeurosdkPermissions.showActivitySettings(appContext.getCurrentActivity()));
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Same pattern as neuroShowAppSettings: the value returned by showActivityNotifications, or 1
     * if it throws.
     */
    public void neuroShowAppNotificationsSettings(NeuroCallbackValue callBack)
    {
        try {
            callBackInvoke(callBack, NeurosdkPermissions.showActivityNotifications(appContext.getCurrentActivity()));
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Same pattern as neuroShowAppSettings: the value returned by showActivityMedaAccess, or 1 if
     * it throws.
     */
    public void neuroShowMediaAccessSettings(NeuroCallbackValue callBack)
    {
        try {
            callBackInvoke(callBack, NeurosdkPermissions.showActivityMedaAccess(appContext.getCurrentActivity()));
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ignore) {}
        }
    }

    /**
     * Tells sendSdkStateSearchChangeEvent which event to send. While it is true, the next
     * search-state change is reported as ON_REQUEST_GROUP_END for GROUP_BLE and the flag is
     * consumed. While it is false, an ON_ERROR_START_SEARCH event is sent. checkAndEnableBLE sets
     * it on every call.
     */
    private boolean isOnPermissionsRequestBle = true;
    /**
     * The BLE and location groups are answered synchronously by checkAndEnableBLE and
     * checkAndEnableGeo and do not use the broadcast flow. Every other group follows the same
     * broadcast path as neuroRequestPermissions, with isOnPermissionsRequestAll false and the type
     * stored in groupPermissions.
     */
    public void neuroRequestPermissionsGroup(int type, NeuroCallbackValue callBack)
    {
        if (type == NeurosdkPermissions.GROUP_BLE) {
            checkAndEnableBLE(callBack, true);
            return;
        }
        if (type == NeurosdkPermissions.GROUP_GEO) {
            checkAndEnableGeo(callBack, true);
            return;
        }

        isOnPermissionsRequest = true;
        isOnPermissionsRequestAll = false;
        groupPermissions = type;
        callbackOnPermissionsRequest = callBack;
        NeurosdkPermissions.resetGroupPermissionsChecked(type);

        mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
    }

    //#############################################################################

    private static boolean isWaitingToStartSearch = false;
    /**
     * Set while a search waits for BLE or location to become available. Activity results 103 and
     * 104 act only while it is true, so a later, unrelated return to the app does not restart a
     * search.
     */
    private boolean isOnSearhRequest = false;

    public static final int LANG_TYPE_EN = 0;
    public static final int LANG_TYPE_CHI = 1;

    /**
     * Returns true only when checkBLEEnabled gives 0. In search mode (onRequest false), a failure
     * answers resultCode 1 with "result" set to the check's code. In request mode the GROUP_BLE
     * value is sent in the resultCode slot, with "result" 1 for code 1, the
     * checkBLEPermissionsWithNoRequest value for any other nonzero code, and 0 on success.
     * Example: a group request with code 1 answers {resultCode: GROUP_BLE, result: 1} and leaves
     * isOnPermissionsRequestBle true.
     */
    private boolean checkAndEnableBLE(NeuroCallbackValue callBack, boolean onRequest)
    {
        // Set before the check so that any search-state event caused by this check's prompts is
        // reported in the right form.
        isOnPermissionsRequestBle = onRequest;

        int code = NeurosdkPermissions.checkBLEEnabled(mainContext, appContext.getCurrentActivity());
        if (code == 1)
        {
            try {
                if (!onRequest) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("result", code);
                    callBackInvoke(callBack, 1, map);
                } else {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("result", 1);
                    callBackInvoke(callBack, NeurosdkPermissions.GROUP_BLE, map);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }
        if (code != 0)
        {
            try {
                if (!onRequest) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("result", code);
                    callBackInvoke(callBack, 1, map);
                } else {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("result", NeurosdkPermissions.checkBLEPermissionsWithNoRequest(mainContext));
                    callBackInvoke(callBack, NeurosdkPermissions.GROUP_BLE, map);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }

        if (onRequest) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("result", 0);
            callBackInvoke(callBack, NeurosdkPermissions.GROUP_BLE, map);

            // A successful request needs no follow-up event, so the flag is cleared and later
            // search errors are reported as ON_ERROR_START_SEARCH again.
            isOnPermissionsRequestBle = false;
        }

        return true;
    }

    /**
     * Returns true only when checkGeoEnabled gives 0. A failure answers resultCode 1, with
     * "errorCode" in search mode or the GROUP_GEO "type" in request mode. A successful check in
     * search mode sends nothing, because neuroStartSearch answers afterwards. This method leaves
     * isOnPermissionsRequestBle unchanged.
     */
    private boolean checkAndEnableGeo(NeuroCallbackValue callBack, boolean onRequest)
    {
        int code = NeurosdkPermissions.checkGeoEnabled(mainContext, appContext.getCurrentActivity());
        if (code != 0)
        {
            try {
                if (!onRequest) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("errorCode", code);
                    map.put("resultCode", 1);
                    callBackInvoke(callBack, map);
                } else {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("type", NeurosdkPermissions.GROUP_GEO);
                    map.put("resultCode", 1);
                    callBackInvoke(callBack, map);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }

        if (onRequest) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("type", NeurosdkPermissions.GROUP_GEO);
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        }

        return true;
    }

    /**
     * Each call answers the caller exactly once: from checkAndEnableBLE or checkAndEnableGeo on
     * failure, or at the end on success. On failure isOnSearhRequest stays true, so activity and
     * permission results can resume the search through startSearchAgainOnEvent. Demo mode skips
     * both checks.
     */
    public void neuroStartSearch(NeuroCallbackValue callBack)
    {
        if (!isDemoMode) {
            isOnSearhRequest = true;

            if (!checkAndEnableBLE(callBack, false)) {
                return;
            }
            if (!checkAndEnableGeo(callBack, false)) {
                return;
            }

            isOnSearhRequest = false;
        }

        // A selected device is disconnected first. isWaitingToStartSearch makes receiverUi send
        // BLE_SEARCH_START when ON_DISCONNECTED arrives.
        if (NBLEClient.getInstance().isDeviceSelected()) {
            isWaitingToStartSearch = true;
            mySendBroadcast(NeurosdkBLESearch.BLE_SEARCH_DISCONNECT);
        } else {
            mySendBroadcast(NeurosdkBLESearch.BLE_SEARCH_START);
        }

        // Success is reported right away, without waiting for the ON_START_SEARCH event
        HashMap<String, Object> map = new HashMap<>();
        map.put("resultCode", 0);
        map.put("errorCode", 0);
        callBackInvoke(callBack, map);
    }

    /**
     * When isOnPermissionsRequestBle is set, the flag is consumed and ON_REQUEST_GROUP_END for
     * GROUP_BLE is sent; the two arguments are then not used. Otherwise the arguments become
     * "result" and "error". Example: activity result 103 with the adapter still off sends
     * ON_ERROR_START_SEARCH with result 2 and error 2 after a plain search.
     */
    private void sendSdkStateSearchChangeEvent(int resultCode, int errorCode)
    {
        Map<String, Object> params = new HashMap<>();
        if (!isOnPermissionsRequestBle) {
            params.put("state", "ON_ERROR_START_SEARCH");
            params.put("result", resultCode);
            params.put("error", errorCode);
        } else {
            isOnPermissionsRequestBle = false;

            params.put("state", "ON_REQUEST_GROUP_END");
            params.put("type", NeurosdkPermissions.GROUP_BLE);
            params.put("result", NeurosdkPermissions.isGroupPermissionsEnabled(NeurosdkPermissions.GROUP_BLE, mainContext));
        }
        sendEvent("neuroSdkEvent", params);
    }

    private void sendSdkStateReturnFromSettings()
    {
        Map<String, Object> params = new HashMap<>();
        params.put("state", "ON_RETURN_FROM_SETTINGS");
        sendEvent("neuroSdkEvent", params);
    }

    /**
     * The event-only counterpart of neuroStartSearch. No caller is answered, and each failed check
     * becomes a search-state event with result 1 and the check's code, whether the BLE code is 1
     * or any other nonzero value. It runs from REPEAT_BLE_SEARCH_REQUEST broadcasts and from
     * activity results 103 and 104.
     */
    public void startSearchAgainOnEvent()
    {
        if (!isDemoMode) {
            isOnSearhRequest = true;

            int code = NeurosdkPermissions.checkBLEEnabled(mainContext, appContext.getCurrentActivity());
            if (code == 1)
            {
                sendSdkStateSearchChangeEvent(1, code);
                return;
            }
            if (code != 0)
            {
                sendSdkStateSearchChangeEvent(1, code);
                return;
            }

            code = NeurosdkPermissions.checkGeoEnabled(mainContext, appContext.getCurrentActivity());
            if (code != 0)
            {
                sendSdkStateSearchChangeEvent(1, code);
                return;
            }

            // Cleared only when both checks pass, so a search that is still blocked keeps
            // accepting the next activity result.
            isOnSearhRequest = false;
        }

        if (NBLEClient.getInstance().isDeviceSelected()) {
            isWaitingToStartSearch = true;
            mySendBroadcast(NeurosdkBLESearch.BLE_SEARCH_DISCONNECT);
        } else {
            mySendBroadcast(NeurosdkBLESearch.BLE_SEARCH_START);
        }
    }

    public void neuroStopSearch(NeuroCallbackValue callBack)
    {
        // Cleared first, so that a settings screen returning later does not restart the search.
        // The caller gets 0 right away, and the stop itself is reported as ON_STOP_SEARCH if the
        // search helper sends it.
        isOnSearhRequest = false;

        mySendBroadcast(NeurosdkBLESearch.BLE_SEARCH_STOP);

        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //#############################################################################

    public void neuroConnectDevice(String deviceMAC, NeuroCallbackValue callBack)
    {
        // A null MAC and an empty MAC are both rejected with resultCode 1, and "dev" echoes the
        // input. No broadcast is sent in that case.
        if (deviceMAC == null)
        {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("dev", deviceMAC);
                map.put("resultCode", 1);
                callBackInvoke(callBack, map);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        if (deviceMAC.equals("")) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("dev", deviceMAC);
                map.put("resultCode", 1);
                callBackInvoke(callBack, map);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // The MAC travels in EXTRA_MAC. resultCode 0 below only means the request was broadcast;
        // any change in connection state reaches the caller only as a later receiver event such as
        // ON_CONNECTED.
        Intent intent = new Intent(NeurosdkBLESearch.BLE_SEARCH_CONNECT);
        intent.putExtra(NeurosdkBLESearch.EXTRA_MAC, deviceMAC);
        intent.setPackage(packageName);
        mainContext.sendBroadcast(intent);

        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("dev", deviceMAC);
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void neuroDisconnect(NeuroCallbackValue callBack)
    {
        // A disconnect is broadcast only when a device is selected. The caller receives 0 in both
        // cases.
        if (NBLEClient.getInstance().isDeviceSelected())
        {
            mySendBroadcast(NeurosdkBLESearch.BLE_SEARCH_DISCONNECT);
        }

        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isBLESupported()
    {
        return NBLEClient.isBLESupported();
    }

    //#############################################################################

    public boolean neuroIsDeviceConnected()
    {
        // Synchronous form, for callers that need no callback. It reports whether the client
        // currently has a selected device.
        return NBLEClient.getInstance().isDeviceSelected();
    }

    public void neuroIsDeviceConnected(NeuroCallbackValue callBack)
    {
        try {
            HashMap<String, Object> map = new HashMap<>();
            // Callback form of the same check. It always answers resultCode 0, with the state in
            // "connected".
            map.put("connected", NBLEClient.getInstance().isDeviceSelected());
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both guards answer {info: null, resultCode: 1}. The string fields are built with "" + value,
     * so a null name or version arrives as the text "null". When no selected item exists, devName
     * is left out and devMAC comes from the last connected address. skinIsWet stays a boolean.
     */
    public void neuroGetDeviceInfo(NeuroCallbackValue callBack)
    {
        if (!NBLEClient.isBLESupported()) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("info", null);
                map.put("resultCode", 1);
                callBackInvoke(callBack, map);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("info", null);
                map.put("resultCode", 1);
                callBackInvoke(callBack, map);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NeuroDeviceInfo devInfo = NBLEClient.getInstance().getDeviceInfo();
        BLEDeviceItem item = NBLEClient.getInstance().getSelectedDeviceItem();
        Map<String, Object> params = new HashMap<>();
        if (item != null) {
            params.put("devName", "" + item.getDeviceName());
            params.put("devMAC", "" + item.getDeviceMAC());
        } else {
            params.put("devMAC", "" + NBLEClient.getInstance().getLastConnectedDeviceAddress());
        }
        params.put("version", "" + devInfo.getFwareVersion());
        params.put("batValue", "" + devInfo.getDeviceBatteryValue());
        params.put("batState", "" + devInfo.getDeviceBatteryState());
        params.put("skinState", "" + devInfo.getSkinState());
        params.put("skinIsWet", devInfo.isSkinWet());

        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("info", params);
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void neuroGetDeviceCapabilities(NeuroCallbackValue callBack)
    {
        if (!NBLEClient.isBLESupported()) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("info", null);
                map.put("resultCode", 1);
                callBackInvoke(callBack, map);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("info", null);
                map.put("resultCode", 1);
                callBackInvoke(callBack, map);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // Each flag is taken from isHasMeasurement with a fixed numeric id, used as it stands. The
        // key names are all the caller sees of those ids. The values are passed on exactly as the
        // capability object returns them.
        NeuroBLECapabilities cap = NBLEClient.getInstance().getCapabilities();
        Map<String, Object> params = new HashMap<>();
        params.put("measZ", cap.isHasMeasurement(20));
        params.put("measTemp", cap.isHasMeasurement(1));
        params.put("measHb", cap.isHasMeasurement(2));
        params.put("measSpo", cap.isHasMeasurement(4));
        params.put("measEcg", cap.isHasMeasurement(3));
        params.put("measMoves", cap.isHasMeasurement(5));
        params.put("measBPM", cap.isHasMeasurement(6));
        params.put("measSteps", cap.isHasMeasurement(7));
        params.put("measGlu", cap.isHasMeasurement(8));
        params.put("measBreath", cap.isHasMeasurement(9));
        params.put("measHRV", cap.isHasMeasurement(17));
        params.put("hasScreen", cap.isHasScreen());
        params.put("hasBPMCalibration", cap.isHasCalibrationBPM());
        params.put("hasGluCalibration", cap.isHasCalibrationGlu());

        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("info", params);
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The two guards answer 1 without contacting the device. Otherwise the device's responseCode
     * is passed through unchanged as resultCode, later and on the client's response thread.
     */
    public void neuroSettingLanguage(int langType, NeuroCallbackValue callBack)
    {
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().settingLanguage(langType, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data)
            {
                try {
                    callBackInvoke(callBack, responseCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets the measurement interval for a parameter.
     * @param type measured parameter.
     * @param interval measurement interval.
     */
    public void neuroSettingMeasureInterval(int type, int interval, NeuroCallbackValue callBack)
    {
        // Same guard pattern as neuroSettingLanguage. The device's responseCode for the interval
        // change is forwarded as resultCode.
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().setMeasureInterval(type, interval, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data)
            {
                try {
                    callBackInvoke(callBack, responseCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Gets the measurement interval for a parameter; the value is returned as "interval".
     * @param type measured parameter.
     * @param callBack
     */
    public void neuroGetSettingMeasureInterval(int type, NeuroCallbackValue callBack)
    {
        // Both guards answer interval 0 with resultCode 1, so callers must check resultCode before
        // using the interval.
        if (!NBLEClient.isBLESupported()) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("interval", 0);
                map.put("resultCode", 1);
                callBackInvoke(callBack, map);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("interval", 0);
                map.put("resultCode", 1);
                callBackInvoke(callBack, map);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // The response's responseCode is ignored and resultCode is always 0. The data is cast to
        // Double and truncated, so 30.0 becomes 30. If data is null or not a Double, the cast
        // throws, the exception is printed and the caller is never answered.
        NBLEClient.getInstance().getMeasureInterval(type, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data)
            {
                try {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("interval", ((Double)data).intValue());
                    map.put("resultCode", 0);
                    callBackInvoke(callBack, map);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The guards answer parameter 0 with resultCode 1. When the device responds, the caller
     * receives the requested parameter with resultCode 0, whatever responseCode the client
     * reported.
     */
    public void neuroParamMeasureStart(int parameter, NeuroCallbackValue callBack)
    {
        if (!NBLEClient.isBLESupported()) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("parameter", 0);
                map.put("resultCode", 1);
                callBackInvoke(callBack, map);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                HashMap<String, Object> map = new HashMap<>();
                map.put("parameter", 0);
                map.put("resultCode", 1);
                callBackInvoke(callBack, map);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().paramMeasureStart(parameter, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data)
            {
                try {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("parameter", parameter);
                    map.put("resultCode", 0);
                    callBackInvoke(callBack, map);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Same guard pattern. The device's responseCode for the user-info write becomes resultCode.
     */
    public void neuroSettingUserInfo(int height, int weight, int sex, int age, NeuroCallbackValue callBack)
    {
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().settingUserInfo(height, weight, sex, age, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data)
            {
                try {
                    callBackInvoke(callBack, responseCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The flag is saved first, then the phone receiver is recomputed from all three saved flags.
     * It is unregistered only when all of them are off; otherwise it is registered, which does
     * nothing if it is already registered. The caller always gets 0.
     */
    public void neuroSettingRedirectPhoneCall(boolean enable, NeuroCallbackValue callBack)
    {
        NeurosdkUtils.setRedirectPhoneCallEnabled(mainContext, enable);
        if (!NeurosdkUtils.isRedirectPhoneCallEnabled(mainContext) && !NeurosdkUtils.isRedirectSmsEnabled(mainContext)
            && !NeurosdkUtils.isRedirectNotificationsEnabled(mainContext))
        {
            unregisterReceiverPhone();
        } else {
            registerReceiverPhone();
        }

        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the saved flag. resultCode is always 0.
     */
    public void neuroGetSettingRedirectPhoneCall(NeuroCallbackValue callBack)
    {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("enabled", NeurosdkUtils.isRedirectPhoneCallEnabled(mainContext));
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same recomputation as neuroSettingRedirectPhoneCall, after saving the SMS flag.
     */
    public void neuroSettingRedirectSms(boolean enable, NeuroCallbackValue callBack)
    {
        NeurosdkUtils.setRedirectSmsEnabled(mainContext, enable);
        if (!NeurosdkUtils.isRedirectPhoneCallEnabled(mainContext) && !NeurosdkUtils.isRedirectSmsEnabled(mainContext)
            && !NeurosdkUtils.isRedirectNotificationsEnabled(mainContext))
        {
            unregisterReceiverPhone();
        } else {
            registerReceiverPhone();
        }

        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the saved SMS flag. resultCode is always 0.
     */
    public void neuroGetSettingRedirectSms(NeuroCallbackValue callBack)
    {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("enabled", NeurosdkUtils.isRedirectSmsEnabled(mainContext));
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same recomputation as neuroSettingRedirectPhoneCall, after saving the notifications flag.
     */
    public void neuroSettingRedirectNotifications(boolean enable, NeuroCallbackValue callBack)
    {
        NeurosdkUtils.setRedirectNotificationsEnabled(mainContext, enable);
        if (!NeurosdkUtils.isRedirectPhoneCallEnabled(mainContext) && !NeurosdkUtils.isRedirectSmsEnabled(mainContext)
            && !NeurosdkUtils.isRedirectNotificationsEnabled(mainContext))
        {
            unregisterReceiverPhone();
        }
        else
        {
            registerReceiverPhone();
        }

        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the saved notifications flag. resultCode is always 0.
     */
    public void neuroGetSettingRedirectNotifications(NeuroCallbackValue callBack)
    {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("enabled", NeurosdkUtils.isRedirectNotificationsEnabled(mainContext));
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enabling requires a MAC. Enable with null answers 1 and changes nothing. Disabling with null
     * stores an empty MAC. Enable with an empty string is accepted and stored as given.
     */
    public void neuroSettingAutoConnect(boolean enable, String sMAC, NeuroCallbackValue callBack)
    {
        if (enable && sMAC == null) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().setAutoConnection(enable);
        NBLEClient.getInstance().setAutoConnectionDeviceMAC(sMAC == null ? "" : sMAC);

        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void neuroGetSettingAutoConnect(NeuroCallbackValue callBack)
    {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("enabled", NBLEClient.getInstance().isAutoConnection());
            // Returns the stored values, including an empty MAC after a disable with null.
            map.put("mac", NBLEClient.getInstance().getAutoConnectionDeviceMAC());
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same guards as the other device calls. resultCode 0 only confirms that the history request
     * was issued.
     */
    public void neuroGetHistory(NeuroCallbackValue callBack)
    {
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().getSavedHistory(); // without response
        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same guards. resultCode 0 only confirms that the delete request was issued.
     */
    public void neuroDeleteHistory(NeuroCallbackValue callBack)
    {
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        NBLEClient.getInstance().deleteHistory(); // without response
        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void neuroSettingHandWear(boolean isLeftWear, NeuroCallbackValue callBack) {
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // The client call takes no response handler, so the 0 below only means the setting was
        // sent.
        NBLEClient.getInstance().settingHandWear(isLeftWear);

        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------

    void neuroEcgMeasureStart(NeuroCallbackValue callBack) {
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }


        // The ECG duration stored by neuroSettingEcgTimeLongMin is pushed to the client before
        // each start, so a value saved in an earlier session applies too.
        NBLEClient.getInstance().setEcgDataTimeLongMin(NeurosdkUtils.getEcgTimeLongMin(mainContext));

        // Online ECG data reaches the app as ON_ECG events through the neurosdkEcg listener.
        neurosdkEcg.startEcgOnline();

        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void neuroEcgMeasureStop(NeuroCallbackValue callBack)
    {
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // The local helper is stopped only when the client responds. The caller is answered 0
        // right away, before that response arrives.
        NBLEClient.getInstance().ecgMeasureStop(new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data) {
                neurosdkEcg.stopEcgOnline();
            }
        });

        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void neuroSettingEcgMeasureOnline(int freqOnline, int periodMs, NeuroCallbackValue callBack)
    {
        // The callback echoes the helper's values read back after setSettings, not the raw
        // arguments.
        neurosdkEcg.setSettings(freqOnline, periodMs);

        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("setFreq", neurosdkEcg.getFreqOnline());
            map.put("setPeriodMs", neurosdkEcg.getPeriodMs());
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void neuroSettingEcgTimeLongMin(int timeLongMin, NeuroCallbackValue callBack)
    {
        // The minimum is 2. For example, 0 or 1 becomes 2, which is saved, pushed to the client
        // and echoed as timeMin.
        if (timeLongMin < 2) {
            timeLongMin = 2;
        }
        NeurosdkUtils.setEcgTimeLongMin(mainContext, timeLongMin);
        NBLEClient.getInstance().setEcgDataTimeLongMin(timeLongMin);

        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("timeMin", timeLongMin);
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void neuroGetSettingEcgTimeLongMin(NeuroCallbackValue callBack)
    {
        try {
            HashMap<String, Object> map = new HashMap<>();
            // Reads the saved duration. It is never below 2 when it was written through
            // neuroSettingEcgTimeLongMin.
            map.put("timeMin", NeurosdkUtils.getEcgTimeLongMin(mainContext));
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //----------------------------------------------------------------------------

    void neuroSettingDataLoad(int packSize, NeuroCallbackValue callBack)
    {
        // Clamped to 1..5000. For example, 0 becomes 1 and 8000 becomes 5000. The clamped value is
        // saved, pushed to the client and echoed as pack_size.
        if (packSize < 1) {
            packSize = 1;
        }
        if (packSize > 5000) {
            packSize = 5000;
        }
        NeurosdkUtils.setDataLoadPackSize(mainContext, packSize);
        NBLEClient.getInstance().setDataLoadSettings(packSize);

        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("pack_size", packSize);
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void neuroDataLoadStop(NeuroCallbackValue callBack)
    {
        // The local helper stops before the device is asked to stop. The caller then receives the
        // device's responseCode.
        neurosdkDataLoad.stopDataLoad();

        NBLEClient.getInstance().dataLoadStop(new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data) {
                try {
                    callBackInvoke(callBack, responseCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    void neuroDataLoadStart(int type, NeuroCallbackValue callBack)
    {
        // The saved pack size is applied before each start, so a value set earlier through
        // neuroSettingDataLoad takes effect. The helper answers the callback through the
        // invokeCallback listener, with "type" and "resultCode".
        NBLEClient.getInstance().setDataLoadSettings(NeurosdkUtils.getDataLoadPackSize(mainContext));
        neurosdkDataLoad.startDataLoad(type, callBack);
    }

    void neuroDataLoadProbe(int type, NeuroCallbackValue callBack)
    {
        // No BLE-support or device guard here. On response, data is cast to Integer for "cnt" and
        // resultCode is always 0. A null or non-Integer value throws; the exception is printed and
        // the caller is not answered.
        NBLEClient.getInstance().dataLoadProbe(type, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data) {
                try {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("type", type);
                    map.put("cnt", ((Integer) data).intValue());
                    map.put("resultCode", 0);
                    callBackInvoke(callBack, map);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    void neuroDataLoadComplete(int type, NeuroCallbackValue callBack)
    {
        // No guards. The device's responseCode is passed as resultCode, together with the
        // requested type.
        NBLEClient.getInstance().dataLoadComplete(type, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data) {
                try {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("type", type);
                    map.put("resultCode", responseCode);
                    callBackInvoke(callBack, map);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    void neuroMeasureSync(NeuroCallbackValue callBack)
    {
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // The response handler is empty, and the caller gets 0 as soon as the request is issued.
        NBLEClient.getInstance().getDataHistory(new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data) {
            }
        });
        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Messages, weather, etc.
    void neuroSendMessageToDevice(int type, String title, String message, NeuroCallbackValue callBack)
    {
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // Same guards. The device's responseCode for the message becomes resultCode.
        NBLEClient.getInstance().sendMessageToDevice(type, title, message, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data) {
                try {
                    callBackInvoke(callBack, responseCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    void neuroSendTodayWeather(String lowTemp, String highTemp, String curTemp, int weatherCode, NeuroCallbackValue callBack) {
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // Same guards. The temperatures are passed to the client as the caller's strings; the
        // device's responseCode becomes resultCode.
        NBLEClient.getInstance().sendTodayWeather(lowTemp, highTemp, curTemp, weatherCode, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data) {
                try {
                    callBackInvoke(callBack, responseCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    void neuroSendTomorrowWeather(String lowTemp, String highTemp, String curTemp, int weatherCode, NeuroCallbackValue callBack)
    {
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // Same pattern as neuroSendTodayWeather, for tomorrow's forecast.
        NBLEClient.getInstance().sendTomorrowWeather(lowTemp, highTemp, curTemp, weatherCode, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data) {
                try {
                    callBackInvoke(callBack, responseCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    void neuroSendBPMCalibration(int sbp, int dbp, NeuroCallbackValue callBack) {
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // Same guards. The device's responseCode for the calibration becomes resultCode.
        NBLEClient.getInstance().sendBPMCalibration(sbp, dbp, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data) {
                try {
                    callBackInvoke(callBack, responseCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    void neuroSendBloodSugarCalibration(float calibrationValue, int mealTime, NeuroCallbackValue callBack)
    {
        if (!NBLEClient.isBLESupported()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // Same guards. The calibration value and meal time are passed as given; the device's
        // responseCode becomes resultCode.
        NBLEClient.getInstance().sendBloodSugarCalibration(calibrationValue, mealTime, new NeuroBLEDataResponse() {
            @Override
            public void onDataResponse(int responseCode, Object data) {
                try {
                    callBackInvoke(callBack, responseCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    //-----------------------------------------------------------------------------------------

    private boolean fwareDeviceIdAll = false;

    /**
     * A nonzero permission code asks for the GROUP_FWARE permissions and answers 1, and the caller
     * must call again after the grant. An app-file error answers 1 and also sends FWARE_ERROR with
     * error 2. Otherwise needAll is stored for onFwareVersionList and the folder is rescanned.
     * Folder results reach this module as OTA_UPDATE_FOLDER broadcasts, which receiverUi passes to
     * onUpdateFolder. An exception in the outer try before a callback call is printed, and the
     * caller gets no answer.
     */
    public void neuroSetFwareSource(String path, boolean needAll, NeuroCallbackValue callBack)
    {
        if (mainContext == null) {
            Log.d("SDK", "neuroSetFwareSource failed, mainContext is null");
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        try {
            int resCode = NeurosdkPermissions.checkPermissionsForFware(mainContext, appContext.getCurrentActivity());
            Log.d("SDK", "NeurosdkPermissions.checkPermissionsForFware: code = " + resCode);
            if (resCode != 0)
            {
                NeurosdkPermissions.requestGroupPermissionsEnabled(NeurosdkPermissions.GROUP_FWARE,
                        mainContext, appContext.getCurrentActivity());

                try {
                    callBackInvoke(callBack, 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }

            if (NeurosdkPermissions.hasErrorAppFile()) {
                try {
                    callBackInvoke(callBack, 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                onFwareError(2);
                return;
            }

            // Stored before the rescan so that the version list that follows is built from the
            // intended set.
            fwareDeviceIdAll = needAll;
            NBLEClient.getInstance().setFwareSource(path);
            NBLEClient.getInstance().updateFwareFolder();

            try {
                callBackInvoke(callBack, 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void neuroStartFwareUpdate(String version, int deviceIdFilter, NeuroCallbackValue callBack)
    {
        // A null version or missing BLE support answers 1 before anything else is checked.
        if (!NBLEClient.isBLESupported() || (version == null))
        {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        if (!NBLEClient.getInstance().isDeviceSelected()) {
            try {
                callBackInvoke(callBack, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // 0 is sent before startFwareVersion runs, so progress and failures of the update itself
        // come only as FWARE_STEP and FWARE_ERROR events.
        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        NBLEClient.getInstance().startFwareVersion(version, deviceIdFilter);
    }

    //-----------------------------------------------------------------------------------------

    public void onUpdateFolder(int code) {

        // Code 0 publishes the version list. Codes 1 to 4 and 7 become FWARE_ERROR events carrying
        // the same code. Any other code sends nothing. When the intent lacks the extra, receiverUi
        // passes 2, which is reported as error 2.
        switch (code) {
            case 0:
                onFwareVersionList();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                onFwareError(code);
                break;
            default:
                break;
        }
    }

    public void onUpdateFware(int stepCode, int progressPercentage)
    {
        // Codes 4 to 9 are errors carrying the same code. Codes 10 to 14 become steps 0 to 4; for
        // example, stepCode 12 at 40 percent sends FWARE_STEP with step 2 and percent 40. Other
        // codes send nothing.
        switch (stepCode) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                onFwareError(stepCode);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // step codes start at 10
                onFwareStep(stepCode - 10, progressPercentage);
                break;
            default:
                break;
        }
    }

    private void onFwareVersionList()
    {
        Map<String, Object> params = new HashMap<>();
        params.put("state", "FWARE_VERSIONS");
        // Whether all versions or the filtered list are sent depends on the needAll of the last
        // successful neuroSetFwareSource. Either list is converted to JSON before it is sent.
        if (fwareDeviceIdAll) {
            params.put("list", SdkJsonData.convertVersionListToJson(NBLEClient.getInstance().getFwareVersionListAll()));
        } else {
            params.put("list", SdkJsonData.convertVersionListToJson(NBLEClient.getInstance().getFwareVersionList()));
        }
        sendEvent("neuroSdkEvent", params);
    }

    private void onFwareError(int code)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("state", "FWARE_ERROR");
        params.put("error", code);
        sendEvent("neuroSdkEvent", params);
    }

    private void onFwareStep(int code, int percent)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("state", "FWARE_STEP");
        params.put("step", code);
        params.put("percent", percent);
        sendEvent("neuroSdkEvent", params);
    }

    //-----------------------------------------------------------------------------------------

    public void neuroSettingFwareBatteryCheckEnabled(boolean enable, int lowBatteryThreshold, NeuroCallbackValue callBack)
    {
        // The enable flag is stored before the threshold is clamped to 0..90; for example, -5
        // becomes 0 and 95 becomes 90. The answer reads the threshold back from FwareSettings.
        FwareSettings.getInstance().setBatteryCheckEnabled(enable);
        if (lowBatteryThreshold < 0) {
            lowBatteryThreshold = 0;
        }
        else if (lowBatteryThreshold > 90) {
            lowBatteryThreshold = 90;
        }
        FwareSettings.getInstance().setLowBatteryThreshold(lowBatteryThreshold);

        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("lowBatteryThreshold", FwareSettings.getInstance().getLowBatteryThreshold());
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void neuroGetSettingFwareBatteryCheckEnabled(NeuroCallbackValue callBack)
    {
        try {
            HashMap<String, Object> map = new HashMap<>();
            // Both values come straight from the shared FwareSettings singleton. resultCode is
            // always 0.
            map.put("enabled", FwareSettings.getInstance().isBatteryCheckEnabled());
            map.put("lowBatteryThreshold", FwareSettings.getInstance().getLowBatteryThreshold());
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //-----------------------------------------------------------------------------------------

    public void neuroSettingFwareVersionCheckEnabled(boolean enable, NeuroCallbackValue callBack)
    {
        // Stored in FwareSettings. The caller always gets 0.
        FwareSettings.getInstance().setVersionCheckEnabled(enable);

        try {
            callBackInvoke(callBack, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void neuroGetSettingFwareVersionCheckEnabled(NeuroCallbackValue callBack)
    {
        try {
            HashMap<String, Object> map = new HashMap<>();
            // Reads the flag from FwareSettings. resultCode is always 0.
            map.put("enabled", FwareSettings.getInstance().isVersionCheckEnabled());
            map.put("resultCode", 0);
            callBackInvoke(callBack, map);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //#############################################################################

    private void sendSdkStateChangeEvent(String state)
    {
        // Used for receiver actions that carry no data: the event holds only "state".
        Map<String, Object> params = new HashMap<>();
        params.put("state", state);
        sendEvent("neuroSdkEvent", params);
    }

    /**
     * Every found device also sends the search helper's full current list, so a receiver can
     * replace its list instead of merging entries.
     */
    private void onFoundDevice(String stateChange, BLEDeviceItem dev)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("state", stateChange);
        params.put("device", dev.getDeviceMAC());
        params.put("devname", dev.getDeviceName());
        params.put("list", NeurosdkBLESearch.getInstance().getDeviceItemArrayListString());
        sendEvent("neuroSdkEvent", params);
    }

    /**
     * One receiver handles every action registered in registerReceiverUi. Each branch returns
     * after handling its action, so the order of the checks only matters for speed. A null intent
     * or action is ignored.
     */
    private BroadcastReceiver receiverUi = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_START_SEARCH)) {
                sendSdkStateChangeEvent("ON_START_SEARCH");
                return;
            }
            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_STOP_SEARCH)) {
                sendSdkStateChangeEvent("ON_STOP_SEARCH");
                return;
            }
            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_ERROR_GAT)) {
                sendSdkStateChangeEvent("ON_ERROR_GAT");
                return;
            }
            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_START_GAT)) {
                sendSdkStateChangeEvent("ON_START_GAT");
                return;
            }
            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_ERROR_AUTO)) {
                sendSdkStateChangeEvent("ON_ERROR_AUTO");
                return;
            }
            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_FOUND)) {

                // Reading the parcel can throw. A failing or missing extra drops the event without
                // sending ON_FOUND.
                BLEDeviceItem devItem = null;
                try {
                    devItem = intent.getParcelableExtra(NeurosdkBLESearch.EXTRA_DEVICE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (devItem == null) {
                    return;
                }
                onFoundDevice("ON_FOUND", devItem);
                return;
            }
            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_CONNECTED)) {
                sendSdkStateChangeEvent("ON_CONNECTED");
                return;
            }
            if (action.equals(NeurosdkBLESearch.BLE_SEARCH_ON_DISCONNECTED)) {
                sendSdkStateChangeEvent("ON_DISCONNECTED");

                // Completes the disconnect-then-search sequence started by neuroStartSearch or
                // startSearchAgainOnEvent. The flag is cleared before the broadcast, so one
                // disconnect restarts the search only once.
                if (isWaitingToStartSearch) {
                    isWaitingToStartSearch = false;
                    mySendBroadcast(NeurosdkBLESearch.BLE_SEARCH_START);
                }
                return;
            }

            if (action.equals(REPEAT_PERMISSIONS_REQUEST)) {

                // A callback that is still set marks the first pass of a request. Later passes
                // arrive with it already cleared by onRequestPermissionsFirst.
                if (callbackOnPermissionsRequest != null) {
                    onRequestPermissionsFirst();
                    return;
                }

                int res;
                // Re-checks after the user answered a prompt. An exception counts as result 1,
                // which keeps the flow open and waiting.
                try {
                    if (isOnPermissionsRequestAll) {
                        res = NeurosdkPermissions.checkGeneralPermissions(
                                mainContext, appContext.getCurrentActivity());
                    } else {
                        res = NeurosdkPermissions.requestGroupPermissionsEnabled(groupPermissions,
                                mainContext, appContext.getCurrentActivity());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    res = 1;
                }
                // Only result 1 keeps the request open; 0 and any other code end it. Either way,
                // ending it clears isOnPermissionsRequest and sends the end event for the general
                // request or the group.
                if (res != 1) {
                    if (isOnPermissionsRequestAll) {
                        int code = NeurosdkPermissions.checkBLEEnabled(mainContext, appContext.getCurrentActivity());
                        if (code != 0) {
                            isOnPermissionsRequest = false;
                            sendSdkStatePermissionsChangeEvent();
                            return;
                        }
                    }

                    isOnPermissionsRequest = false;
                    sendSdkStatePermissionsChangeEvent();
                }
                return;
            }
            if (action.equals(REPEAT_BLE_SEARCH_REQUEST)) {
                // Sent after the location or Bluetooth permissions are granted, to retry the
                // blocked search.
                startSearchAgainOnEvent();
                return;
            }

            if (action.equals(SET_SERVICE_MODE)) {
                // Runs the stored service-mode change and answers the pending neuroSetServiceMode
                // caller.
                onSetServiceMode();
                return;
            }

            if (action.equals(OTAFileManager.OTA_UPDATE_FOLDER)) {
                // When the extras are missing, the defaults are code 2 for the folder and code 4
                // with percent 100 for the update, so both are reported as FWARE_ERROR.
                onUpdateFolder(intent.getIntExtra("code", 2));
                return;
            }
            if (action.equals(OTAFileManager.OTA_UPDATE_FWARE)) {
                onUpdateFware(intent.getIntExtra("code", 4),
                              intent.getIntExtra("percent", 100));
            }
        }
    };

    /**
     * Prevents registering receiverUi twice, and lets unregisterReceiverUi skip unregistering a
     * receiver that was never registered.
     */
    private boolean isRegisteredUi = false;

    /**
     * These start as bare suffixes and get the package prefix in registerReceiverUi. Because they
     * are static and not final, any broadcast of them must be sent after registration.
     */
    private static String REPEAT_PERMISSIONS_REQUEST = ".repeat.permissions.request";
    private static String REPEAT_BLE_SEARCH_REQUEST = ".repeat.ble.request";
    private static String SET_SERVICE_MODE = ".set.service.mode";

    private void registerReceiverUi()
    {
        if (!isRegisteredUi) {
            isRegisteredUi = true;

            // The package name is read again so the action strings match the app's package; if it
            // is null, the fallback package string is used instead.
            packageName = mainContext.getPackageName();
            if (packageName == null) {
                packageName = "com.neyrox.app";
            }
            REPEAT_PERMISSIONS_REQUEST = packageName + ".repeat.permissions.request";
            REPEAT_BLE_SEARCH_REQUEST = packageName + ".repeat.ble.request";
            SET_SERVICE_MODE = packageName + ".set.service.mode";

            // An app running on, and targeting, UPSIDE_DOWN_CAKE or later must pass an exported
            // flag to registerReceiver, or the platform throws SecurityException. All of these
            // actions are sent inside the app, so NOT_EXPORTED is used.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) && (mainContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_ERROR_GAT), Context.RECEIVER_NOT_EXPORTED);
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_START_GAT), Context.RECEIVER_NOT_EXPORTED);
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_ERROR_AUTO), Context.RECEIVER_NOT_EXPORTED);
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_START_SEARCH), Context.RECEIVER_NOT_EXPORTED);
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_STOP_SEARCH), Context.RECEIVER_NOT_EXPORTED);
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_FOUND), Context.RECEIVER_NOT_EXPORTED);
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_CONNECTED), Context.RECEIVER_NOT_EXPORTED);
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_DISCONNECTED), Context.RECEIVER_NOT_EXPORTED);

                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(REPEAT_PERMISSIONS_REQUEST), Context.RECEIVER_NOT_EXPORTED);
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(REPEAT_BLE_SEARCH_REQUEST), Context.RECEIVER_NOT_EXPORTED);

                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(SET_SERVICE_MODE), Context.RECEIVER_NOT_EXPORTED);

                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(OTAFileManager.OTA_UPDATE_FOLDER), Context.RECEIVER_NOT_EXPORTED);
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(OTAFileManager.OTA_UPDATE_FWARE), Context.RECEIVER_NOT_EXPORTED);

            } else {
                // Older platforms or targets register without a flag, through the two-argument
                // overload.
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_ERROR_GAT));
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_START_GAT));
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_ERROR_AUTO));
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_START_SEARCH));
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_STOP_SEARCH));
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_FOUND));
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_CONNECTED));
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(NeurosdkBLESearch.BLE_SEARCH_ON_DISCONNECTED));

                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(REPEAT_PERMISSIONS_REQUEST));
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(REPEAT_BLE_SEARCH_REQUEST));

                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(SET_SERVICE_MODE));

                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(OTAFileManager.OTA_UPDATE_FOLDER));
                mainContext.registerReceiver(receiverUi,
                        new IntentFilter(OTAFileManager.OTA_UPDATE_FWARE));
            }
        }
    }

    private void unregisterReceiverUi()
    {
        if (isRegisteredUi) {
            isRegisteredUi = false;
            // One unregisterReceiver call removes every filter this receiver was registered with,
            // so the thirteen registrations need no matching calls.
            mainContext.unregisterReceiver(receiverUi);
        }
    }

    //-----------------------------------------------------------------------------------------

    private boolean isRegisteredPhone = false;
    private PhoneReceiver receiverPhone = new PhoneReceiver();

    /**
     * Registers once for phone-state changes and outgoing calls at priority 800. On
     * UPSIDE_DOWN_CAKE targets these filters use RECEIVER_EXPORTED, because those broadcasts come
     * from the system and not from this app. The notification action is registered NOT_EXPORTED in
     * both paths; older platforms use the ContextCompat helper. The notification listener service
     * is toggled after every first registration.
     */
    private void registerReceiverPhone()
    {
        if (!isRegisteredPhone) {
            isRegisteredPhone = true;

            IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            intentFilter.setPriority(800);

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) && (mainContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                mainContext.registerReceiver(receiverPhone, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                mainContext.registerReceiver(receiverPhone, intentFilter);
            }

            intentFilter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
            intentFilter.setPriority(800);

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) && (mainContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                mainContext.registerReceiver(receiverPhone, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                mainContext.registerReceiver(receiverPhone, intentFilter);
            }

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) && (mainContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                mainContext.registerReceiver(receiverPhone,
                        new IntentFilter(NotificationService.ACTION_RECEIVED), Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(mainContext, receiverPhone,
                        new IntentFilter(NotificationService.ACTION_RECEIVED),
                        ContextCompat.RECEIVER_NOT_EXPORTED);
            }

            NeurosdkPermissions.toggleNotificationListenerService(mainContext);
        }
    }

    /**
     * One unregisterReceiver call removes all three filters registered for receiverPhone.
     */
    private void unregisterReceiverPhone()
    {
        if (isRegisteredPhone) {
            isRegisteredPhone = false;
            mainContext.unregisterReceiver(receiverPhone);
        }
    }

    //-----------------------------------------------------------------------------------------

    private boolean myOnActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns true for every request code in the switch and false for any other code. The geo
        // and Bluetooth codes act only while a search is pending. Codes 113 and 114 continue an
        // active permission request. Codes 119, 122 and 124 only report the return from settings.
        switch (requestCode)
        {
            // If there is no adapter, nothing is sent. A disabled adapter sends the search-state
            // event (2, 2). An enabled one retries the search right away, without a broadcast.
            case 103:
                if (!isOnSearhRequest) {
                    return true;
                }

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null) {
                    return true;
                }
                if (!bluetoothAdapter.isEnabled()) {
                    sendSdkStateSearchChangeEvent(2, 2);
                } else {
                    startSearchAgainOnEvent();
                }
                return true;

            // Location still off sends the search-state event (2, 6). Otherwise the search is
            // retried.
            case 104:
                if (!isOnSearhRequest) {
                    return true;
                }

                if (NeurosdkPermissions.isGeoEnabled(mainContext)) {
                    startSearchAgainOnEvent();
                } else {
                    sendSdkStateSearchChangeEvent(2, 6);
                }
                return true;

            case 113:
            case 114:
                // Only an active request is continued. The re-check then runs in receiverUi's
                // second branch.
                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;

            case 119:
            case 122:
            case 124:
                sendSdkStateReturnFromSettings();
                return true;
        }
        return false;
    }

    /**
     * Null or empty results count as not denied. One PERMISSION_DENIED among several grants is
     * enough to return true.
     */
    private boolean isDenied(int[] grantResults) {
        if (grantResults == null) {
            return false;
        }
        if (grantResults.length == 0) {
            return false;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Codes 100 to 106 belong to the search flow. The current permission state from
     * checkSelfPermission decides, not grantResults. A missing permission records the denial flag
     * and sends a search-state event with result 2 and a per-code error. A granted one
     * re-broadcasts REPEAT_BLE_SEARCH_REQUEST. The other handled codes record their denial flag
     * and continue an active permission request.
     */
    private boolean myOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 100:
            {
                // For example, if coarse location is still missing after the dialog, the denial
                // flag is set from grantResults and (2, 3) is sent. If it is granted, the search
                // retries through a broadcast.
                boolean isNotAllowed = (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED);
                if (isNotAllowed) {
                    NeurosdkPermissions.bPermissionBleAccessCourseLocationDenied = isDenied(grantResults);
                    sendSdkStateSearchChangeEvent(2, 3);
                } else {
                    mySendBroadcast(REPEAT_BLE_SEARCH_REQUEST);
                }
            }
            return true;
            case 101:
            {
                boolean isNotAllowed = (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED);
                if (isNotAllowed) {
                    NeurosdkPermissions.bPermissionBleAccessFineLocationDenied = isDenied(grantResults);
                    sendSdkStateSearchChangeEvent(2, 4);
                } else {
                    mySendBroadcast(REPEAT_BLE_SEARCH_REQUEST);
                }
            }
            return true;
            case 102:
            {
                boolean isNotAllowed = (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED);
                if (isNotAllowed) {
                    NeurosdkPermissions.bPermissionBleAccessBackgroundLocationDenied = isDenied(grantResults);
                    sendSdkStateSearchChangeEvent(2, 5);
                } else {
                    mySendBroadcast(REPEAT_BLE_SEARCH_REQUEST);
                }
            }
            return true;
            case 105:
            {
                // Both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted. If either is missing,
                // (2, 8) is sent.
                boolean isNotAllowed = (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.BLUETOOTH_SCAN) !=
                        PackageManager.PERMISSION_GRANTED)
                        ||
                        (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED);
                if (isNotAllowed) {
                    NeurosdkPermissions.bPermissionBleScannedConnectDenied = isDenied(grantResults);
                    sendSdkStateSearchChangeEvent(2, 8);
                } else {
                    mySendBroadcast(REPEAT_BLE_SEARCH_REQUEST);
                }
            }
            return true;
            case 106:
            {
                // Uses NEARBY_WIFI_DEVICES as the check for this code. If it is missing, (2, 7) is
                // sent.
                boolean isNotAllowed = (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.NEARBY_WIFI_DEVICES) !=
                        PackageManager.PERMISSION_GRANTED);
                if (isNotAllowed) {
                    NeurosdkPermissions.bPermissionBleNearbyDevicesDenied = isDenied(grantResults);
                    sendSdkStateSearchChangeEvent(2, 7);
                } else {
                    mySendBroadcast(REPEAT_BLE_SEARCH_REQUEST);
                }
            }
            return true;
            case 112:
                // The denial flag comes from grantResults. The log line evaluates isDenied again
                // on the same array, so both give the same answer.
                NeurosdkPermissions.bPermissionReadContactsDenied = isDenied(grantResults);
                Log.d("NeurosdkModule", "requestCode " + requestCode + " (READ_CONTACTS) processed, permission " + (isDenied(grantResults) ? "DENIED" : "GRANTED") + ". isOnPermissionsRequest: " + isOnPermissionsRequest);
                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;

            case 116:
                // Same pattern as code 112: record the denial, then continue the request only
                // while it is active.
                NeurosdkPermissions.bPermissionPhoneStateDenied = isDenied(grantResults);
                Log.d("NeurosdkModule", "requestCode " + requestCode + " (READ_PHONE_STATE) processed, permission " + (isDenied(grantResults) ? "DENIED" : "GRANTED") + ". isOnPermissionsRequest: " + isOnPermissionsRequest);
                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;

            case 118:
                // Same pattern as code 112, for its own denial flag.
                NeurosdkPermissions.bPermissionCallLogDenied = isDenied(grantResults);
                Log.d("NeurosdkModule", "requestCode " + requestCode + " (READ_CALL_LOG) processed, permission " + (isDenied(grantResults) ? "DENIED" : "GRANTED") + ". isOnPermissionsRequest: " + isOnPermissionsRequest);
                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;

            case 117:
                // Same pattern as code 112, for its own denial flag.
                NeurosdkPermissions.bPermissionWriteContactsDenied = isDenied(grantResults);
                Log.d("NeurosdkModule", "requestCode " + requestCode + " (WRITE_CONTACTS) processed, permission " + (isDenied(grantResults) ? "DENIED" : "GRANTED") + ". isOnPermissionsRequest: " + isOnPermissionsRequest);
                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;

            case 111:
                // Same pattern as code 112, for its own denial flag.
                NeurosdkPermissions.bPermissionReadExternalDenied = isDenied(grantResults);
                Log.d("NeurosdkModule", "requestCode " + requestCode + " (READ_EXTERNAL_STORAGE) processed, permission " + (isDenied(grantResults) ? "DENIED" : "GRANTED") + ". isOnPermissionsRequest: " + isOnPermissionsRequest);
                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;

            case 110:
                // Same pattern as code 112, for its own denial flag.
                NeurosdkPermissions.bPermissionWriteExternalDenied = isDenied(grantResults);
                Log.d("NeurosdkModule", "requestCode " + requestCode + " (WRITE_EXTERNAL_STORAGE) processed, permission " + (isDenied(grantResults) ? "DENIED" : "GRANTED") + ". isOnPermissionsRequest: " + isOnPermissionsRequest);
                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;

            case 115:
                // Same pattern as code 112, for its own denial flag.
                NeurosdkPermissions.bPermissionForegroundServiceDenied = isDenied(grantResults);
                Log.d("NeurosdkModule", "requestCode " + requestCode + " (FOREGROUND_SERVICE) processed, permission " + (isDenied(grantResults) ? "DENIED" : "GRANTED") + ". isOnPermissionsRequest: " + isOnPermissionsRequest);
                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;

            case 123:
                // Same pattern as code 112, for its own denial flag.
                NeurosdkPermissions.bPermissionForegroundServiceLocationDenied = isDenied(grantResults);
                Log.d("NeurosdkModule", "requestCode " + requestCode + " (FOREGROUND_SERVICE_LOCATION) processed, permission " + (isDenied(grantResults) ? "DENIED" : "GRANTED") + ". isOnPermissionsRequest: " + isOnPermissionsRequest);
                if (isOnPermissionsRequest) {
                    mySendBroadcast(REPEAT_PERMISSIONS_REQUEST);
                }
                return true;

            // Request codes not handled above are only logged.
            default:
                Log.w("NeurosdkModule", "Received unhandled requestCode in myOnRequestPermissionsResult: " + requestCode + ", permission " + (isDenied(grantResults) ? "DENIED" : "GRANTED"));
                return true; // Consume the event
        }
    }
}
