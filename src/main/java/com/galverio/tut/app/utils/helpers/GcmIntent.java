/*
 * Handles incoming GCM broadcasts on an IntentService worker thread and decides from the stored
 * session what to do with each. When a user is logged in and the push names that same user, its
 * extras are logged and plain data messages become a notification that opens SplashActivity. A
 * push for another user makes the device re-register with the current auth token. A push that
 * arrives with nobody logged in deletes the device registration through GCMUtils.
 */
package com.galverio.tut.app.utils.helpers;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galverio.tut.app.R;
import com.galverio.tut.app.ui.activity.SplashActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Iterator;
import java.util.Set;

public class GcmIntent extends IntentService {

    public static final int NOTIFICATION_ID = 1;

    private static final String TAG = LogUtils.makeLogTag(GcmIntent.class);

    private NotificationManager mNotificationManager;

    public GcmIntent(String name) {
        super(name);
    }

    /**
     * No-argument constructor that the platform uses to create the service; the name only labels
     * the worker thread.
     */
    public GcmIntent() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        TUTApplication.getAppContext();
        Log.d(TAG, "GcmIntent context: "+TUTApplication.getAppContext());
        Sesion sesion = Sesion.newInstance(TUTApplication.getAppContext());

                if (sesion.isAutenticado()) {

                    // Compares the session user with the usuario extra; a missing extra is not
                    // equal, so it also leads to re-registration.
                    if(sesion.getUsuario().equals(intent.getStringExtra("usuario"))==true){
                        Bundle extras = intent.getExtras();
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                        String messageType = gcm.getMessageType(intent);
                        LogUtils.LOGD(TAG, messageType);

                        showExtras(extras);

                        // Send errors and deleted-message notices from GCM have other types and
                        // are only logged.
                        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                            sendNotification(extras);

                        }
                    }else{
                        // Uses the context-only constructor, since only registration runs here and
                        // no dialog is shown.
                        GCMUtils gcmUtils = new GCMUtils(TUTApplication.getAppContext());
                        gcmUtils.registerDevice(sesion.getTokenAuth());
                    }



                } else {
                    GCMUtils gcmUtils = new GCMUtils(TUTApplication.getAppContext());
                    gcmUtils.deleteDevice(sesion.getTokenAuth());

                }

        }



    /**
     * Logs every extra as key, value and runtime class, for inspecting push payloads.
     */
    private void showExtras(Bundle bundle) {

        Set<String> keys = bundle.keySet();

        Iterator<String> it = keys.iterator();

        while (it.hasNext()) {
            String key = it.next();
            Object extra = bundle.get(key);
            LogUtils.LOGD(TAG, String.format("%s %s (%s)", key, extra.toString(), extra.getClass().getName()));

        }
    }

    private void sendNotification(Bundle extras) {

        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.putExtras(extras);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras with the latest push, so a tap always delivers the newest payload.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The message extra fills both the collapsed text and the expanded big-text view.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(extras.getString("message")))
                        .setContentText(extras.getString("message"));

        mBuilder.setContentIntent(contentIntent);
        // The fixed NOTIFICATION_ID means each new push replaces the previous notification instead
        // of stacking.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }



}
