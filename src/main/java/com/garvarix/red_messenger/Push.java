package com.garvarix.red_messenger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles GCM registration. The ID and the app version it was obtained under are kept in the
 * preferences file named after this class.
 */
public class Push {

    public final static String PROPERTY_REG_ID = "registration_id";
    private final static String PROPERTY_APP_VERSION = "appVersion";
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    Activity activity;

    public Push(Activity activity) {
        this.activity = activity;
    }

    public Push() {

    }

    AtomicInteger msgId = new AtomicInteger();
    Context context;

    TextView mDisplay;
    /**
     * Static, so the GCM instance and registration ID are shared by all Push instances and the
     * registration thread.
     */
    static GoogleCloudMessaging gcm;
    static String SENDER_ID = PushConfig.GOOGLE_SENDER_ID;


        static String regid;
        public final static String EXTRA_MESSAGE = "message";
        static final String TAG = "GCM";


    SharedPreferences prefs;

    /**
     * Gets the GCM registration ID, registering in the background if none is stored.
     *
     * @return true if a stored registration ID is available.
     */
        public boolean login(Context ctx) {
            Log.d("PUSH", "Login started");

        // Returns true only when a stored ID for the current app version exists. Otherwise it
        // starts registration and returns false at once, because the thread finishes later.
        if (checkPlayServices(ctx)) {
            gcm = GoogleCloudMessaging.getInstance(ctx);

            Log.d("PUSH", "Reg ID: " + regid);


            regid = getRegistrationId(ctx);

            if (regid.isEmpty()) {
                registerInBackground(ctx);
            } else {
                return true;
            }
        }else {
                Log.i(TAG, "No valid Google Play Services APK found.");
                return false;
        }
            return false;

    }

    /**
     * Runs on a new thread because gcm.register blocks on network I/O. The ID is sent to the
     * backend before it is stored. If registration throws, nothing is stored and the next login
     * tries again.
     */
    private void registerInBackground(final Context context) {
            Log.d("PUSH", "NOW Getting PUSH ID");

            Thread t = new Thread() {
                public void run() {
                    String msg = "";
                    try {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(context);
                        }
                        regid = gcm.register(SENDER_ID);
                        msg = "Device registered, registration ID=" + regid;

                        // Send the registration ID to the server
                        Log.d("PUSH", "push ID gotten:\n " + regid);
                        sendRegistrationIdToBackend(context);

                        // Persist the regID - no need to register again.
                        storeRegistrationId(context, regid);

                    } catch (IOException ex) {
                        msg = "Error :" + ex.getMessage();
                        Log.d("PUSH", msg);
                    }


                }
            };

            t.start();
        }



    public void sendRegistrationIdToBackend(Context ctx) {
        Comm comm = new Comm(ctx);
       // Skips the backend call when the ID is null or at most one character long.
       if (regid!= null && regid.length() > 1) {
            Log.d("PUSH", "now send with PUSHMANAGER");
            comm.getPushManager().sendPushRegistration(regid,ctx); }
       else Log.d("PUSH", "ID error");
    }

    public void unregister() {

    }

    /**
     * Store the regID to saved Preferences.
     */
    public void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously before returning.
        editor.commit();
        Log.d("PUSH", "ID saved");
    }


    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(Push.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app queries its own package here. The checked exception is rethrown unchecked so
            // callers need no handler.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * Returns false when Play Services is unavailable. With an activity, a recoverable error shows
     * the resolution dialog and an unsupported device finishes the activity. Without one, it only
     * returns false.
     */
    public boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.
                isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                if (activity != null)
                    GooglePlayServicesUtil.getErrorDialog(resultCode,
                            activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                if (activity != null)
                    activity.finish();
            }
            return false;
        }
        return true;
    }
}
