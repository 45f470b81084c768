/*
 * Registers and unregisters this device for Google Cloud Messaging pushes with the app's backend,
 * caching the GCM registration id in private SharedPreferences. registerDevice and deleteDevice
 * store the token and start an AsyncTask. RegisterDevice reuses a cached id only when it was saved
 * under the installed versionCode; otherwise it asks GoogleCloudMessaging for a new one, then
 * issues the Retrofit GET. The backend's JSON reply reaches one of two callbacks. On success they
 * save or clear the id and version; on failure they re-run the same call through a retry counter
 * shared by both operations. checkPlayServices is a separate availability check that may show a
 * resolution dialog.
 */
package com.galverio.tut.app.utils.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.galverio.tut.app.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonElement;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class GCMUtils {

    private static final String TAG = LogUtils.makeLogTag(GCMUtils.class);

    /**
     * Sent as the tipo query parameter of every registration request; the delete request does not
     * carry it.
     */
    private static final String TIPO_DISPOSITIVO = "2";

    /**
     * Retry counter shared by both callbacks. It starts at 0, rises on each failed or error reply
     * while below 3 and is never reset, so one instance makes at most three retries in total
     * across registration and deletion.
     */
    private int intento = 0;

    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Assigned only inside RegisterDevice, when a new registration id has to be obtained.
     */
    private GoogleCloudMessaging gcm;

    /**
     * Id last produced by RegisterDevice, written on the background thread before the request is
     * sent and read by the registration callback when it saves the id to preferences.
     */
    public String senderId;
    /**
     * Used twice: as the sender passed to gcm.register and as the preferences key under which the
     * resulting registration id is saved.
     */
    private static final String APP_ID = "YOUR_GCM_SENDER_ID";


    /**
     * Name of the private preferences file holding the cached id and the versionCode it was saved
     * under.
     */
    private static final String GCM_PREFERENCES = "GCM_PREFERENCES";
    private static final String USER_ID = "user_id";
    /**
     * Preferences key for the versionCode at registration time; a mismatch with the installed
     * versionCode forces a new GCM registration.
     */
    private static final String APP_VERSION = "app_version";

    /**
     * Set only by the two-argument constructor and passed to the Play Services error dialog.
     */
    private Activity activity;
    private Context context;

    /**
     * Auth token of the latest registerDevice or deleteDevice call, kept so the callbacks can
     * resend it on retry.
     */
    private String token;

    /**
     * Se instancia con una actividad para poder acceder al contexto en memoria y asi tener acceso
     * a los SharedPreferences.
     */
    public GCMUtils(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * Leaves activity null; registerDevice and deleteDevice use only the context.
     */
    public GCMUtils(Context context) {
        this.context = context;
    }

    /**
     * Stores the token for retries and starts registration off the calling thread; the token
     * reaches the backend as the token query parameter.
     */
    public void registerDevice(String token) {
        this.token = token;
        new RegisterDevice().execute(token);
    }

    /**
     * Stores the token for retries and starts deletion off the calling thread.
     */
    public void deleteDevice(String token) {
        this.token = token;
        new DeleteDevice().execute(token);
    }


    /**
     * Retrofit description of the two backend endpoints; both are GET requests whose parameters go
     * in the query string and whose JSON reply is delivered to the given callback.
     */
    interface DeviceRequest {
        @GET("/usuarios/registrar-dispositivo")
        void register(@Query("token") String token,
                      @Query("tipo") String tipo,
                      @Query("device_id") String deviceId,
                      @Query("sender_id") String senderId,
                      Callback<JsonElement> callback);

        @GET("/usuarios/eliminar-dispositivo")
        void delete(@Query("token") String token,
                    @Query("device_id") String deviceId,
                    @Query("sender_id") String senderId,
                    Callback<JsonElement> callback);

    }

    /**
     * Builds a RestAdapter on the url_base string resource and sends the registration, identifying
     * the device by its Settings.Secure ANDROID_ID; the reply goes to mRegistrationCallBack.
     */
    private void register(String senderID, String token) {

        LogUtils.LOGD(TAG, "this is the sender id: " + senderID);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(context.getResources().getString(R.string.url_base)).build();

        DeviceRequest deviceRequest = restAdapter.create(DeviceRequest.class);

        deviceRequest.register(
                token,
                TIPO_DISPOSITIVO,
                Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID),
                senderID,
                mRegistrationCallBack);
    }

    /**
     * Same request setup as register but for the delete endpoint, without the tipo parameter; the
     * reply goes to mDeleteCallBack.
     */
    public void delete(String senderID, String token) {

        LogUtils.LOGD(TAG, "this is the sender id: " + senderID);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(context.getResources().getString(R.string.url_base)).build();

        DeviceRequest deviceRequest = restAdapter.create(DeviceRequest.class);

        deviceRequest.delete(
                token,
                Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID),
                senderID,
                mDeleteCallBack);
    }


    /**
     * Returns the cached id only when it is non-empty and was saved under the installed
     * versionCode, else an empty string. Example: id saved with version 5, app now at 6, so it
     * returns an empty string and RegisterDevice asks GCM again. A missing version reads as
     * Integer.MIN_VALUE, the same value the delete callback writes.
     */
    private String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();
        int registeredVersion = prefs.getInt(APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();

        if (currentVersion == registeredVersion) {
            String senderID = prefs.getString(APP_ID, "");
            if (!senderID.isEmpty()) {
                return senderID;
            }
        }
        LogUtils.LOGD(TAG, "The version changed");
        return "";
    }

    /**
     * Returns the cached id without the version check, so deletion uses whatever id was stored, or
     * an empty string if none.
     */
    private String getRegisteredId() {
        final SharedPreferences prefs = getGCMPreferences();
        return prefs.getString(APP_ID, "");
    }

    /**
     * Looks up this app's own package; if that fails, the checked exception is rethrown unchecked.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private SharedPreferences getGCMPreferences() {
        Log.d(TAG, "Activity: "+context);
        Log.d(TAG, "Context: "+context);
        return context.getSharedPreferences(GCM_PREFERENCES,
                Context.MODE_PRIVATE);
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A recoverable error shows the platform
     * dialog through activity, and any other error is only logged; both cases return false.
     */
    public boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                LogUtils.LOGI(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Runs on a background thread because gcm.register blocks on the network. If registration
     * throws IOException, id stays empty and the backend request is still sent with an empty
     * sender id.
     */
    private class RegisterDevice extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {

            //SEE IF AN ID IS ALREADY REGISTERED
            String id = getRegistrationId();

            if (id.isEmpty()) {

                LogUtils.LOGD(TAG, "id is empty");
                try {
                    gcm = GoogleCloudMessaging.getInstance(context);
                    id = gcm.register(APP_ID);
                    LogUtils.LOGD(TAG, id);
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }

            // Recorded before the request so the success callback saves exactly the id that was
            // sent.
            senderId = id;
            register(id, params[0]);
            return null;
        }
    }


    /**
     * Reads the cached id off the calling thread and asks the backend to drop it together with the
     * token.
     */
    private class DeleteDevice extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            delete(getRegisteredId(), params[0]);
            return null;
        }
    }

    /**
     * Callback of {@link GCMUtils#register(String, String)}; retries up to three times on error.
     */
    private final Callback<JsonElement> mRegistrationCallBack =
            new Callback<JsonElement>() {
                // The reply must be a JSON object with an integer error field. A value of 0 means
                // success, so the installed versionCode and senderId are committed and later
                // registrations reuse the id. Any non-zero error is handled like a network failure
                // and retried.
                @Override
                public void success(JsonElement jsonElement, Response response) {
                    //If everything is ok...
                    if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0) {
                        final SharedPreferences prefs = getGCMPreferences();
                        SharedPreferences.Editor editor = prefs.edit();

                        Log.d(TAG, jsonElement.getAsJsonObject().get("result").getAsString());
                        editor.putInt(APP_VERSION, getAppVersion());
                        editor.putString(APP_ID, senderId);
                        editor.commit();
                        LogUtils.LOGD(TAG, response.getUrl().split("\\?")[0]);
                        LogUtils.LOGD(TAG, jsonElement.getAsJsonObject().toString());
                        LogUtils.LOGD(TAG, "The device is registered ");
                        LogUtils.LOGD(TAG, "SENDER ID: " + senderId);
                    } else {
                        // Example: after the first bad reply intento goes from 0 to 1 and
                        // registration restarts; once it is already 3, nothing more is sent.
                        if (intento < 3) {
                            intento++;

                            // Goes back through the AsyncTask, so the cached-id check and a
                            // possible GCM registration run again before the request is resent.
                            registerDevice(token);
                        }
                    }

                }

                // Network and HTTP errors share the same counter and limit as error replies.
                @Override
                public void failure(RetrofitError retrofitError) {
                    LogUtils.LOGE(TAG, retrofitError.toString());
                    if (intento < 3) {
                        intento++;

                        registerDevice(token);
                    }
                }

            };

    /**
     * Callback of {@link GCMUtils#delete(String, String)}; retries up to three times on error.
     */
    private final Callback<JsonElement> mDeleteCallBack =
            new Callback<JsonElement>() {
                // On error 0 the cached id is cleared and the version reset to Integer.MIN_VALUE,
                // so the next getRegistrationId returns empty and the following registerDevice
                // obtains a fresh id from GCM.
                @Override
                public void success(JsonElement jsonElement, Response response) {

                    //If everything is ok...
                    LogUtils.LOGD(TAG, jsonElement.getAsJsonObject().toString());
                    if (jsonElement.getAsJsonObject().get("error").getAsInt() == 0) {
                        final SharedPreferences prefs = getGCMPreferences();
                        SharedPreferences.Editor editor = prefs.edit();

                        Log.d(TAG, jsonElement.getAsJsonObject().get("result").getAsString());
                        editor.putInt(APP_VERSION, Integer.MIN_VALUE);
                        editor.putString(APP_ID, "");
                        editor.commit();
                        LogUtils.LOGD(TAG, response.getUrl().split("\\?")[0]);
                        LogUtils.LOGD(TAG, "The device is registered ");
                    } else {
                        // Uses the same intento as registration, so retries already spent on
                        // registering leave fewer for deletion.
                        if (intento < 3) {
                            intento++;

                            deleteDevice(token);
                        }
                    }

                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    LogUtils.LOGE(TAG, retrofitError.toString());
                    if (intento < 3) {
                        intento++;

                        deleteDevice(token);
                    }
                }

            };

}
