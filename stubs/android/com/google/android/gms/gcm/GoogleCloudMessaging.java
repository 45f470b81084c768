// Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves, for runs and tests.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Registration ids are made from the sender ids, the app's package and the device's ANDROID_ID.
 * A push reaches the app as the device delivers it: an Intent with the push extras started at
 * the app's GCM service, which asks {@link #getMessageType(Intent)} what it is.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    // No state is shared between calls, so each one is bound to the caller's context.
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.join(",", senderIds) + ":" + context.getPackageName() + ":" + androidId;
    }

    // A push carries its type in "message_type"; an ordinary message has none.
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
