// Stand-in for simple-fb (com.sromku.simple.fb), which no registry serves, for runs and tests.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

/**
 * The sign-in does not happen by itself: {@link #login(OnLoginListener)} reports a failed sign-in
 * unless a test has set a profile with {@link #setTestProfile(Profile)}; then the login succeeds
 * and {@link #getProfile(OnProfileListener)} hands that profile to the listener.
 */
public class SimpleFacebook {

    private static SimpleFacebook mInstance;
    private static SimpleFacebookConfiguration mConfiguration;
    private static Profile mTestProfile;

    public static void setConfiguration(SimpleFacebookConfiguration configuration) {
        mConfiguration = configuration;
    }

    public static SimpleFacebook getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new SimpleFacebook();
        }
        return mInstance;
    }

    /**
     * Test hook: the profile the next sign-ins get. null (the default) makes them fail.
     */
    public static void setTestProfile(Profile profile) {
        mTestProfile = profile;
    }

    public void login(OnLoginListener onLoginListener) {
        if (mTestProfile == null) {
            onLoginListener.onFail("Facebook sign-in is not available");
        } else {
            onLoginListener.onLogin();
        }
    }

    public void getProfile(OnProfileListener onProfileListener) {
        onProfileListener.onComplete(mTestProfile);
    }

    // No Facebook activity is ever started, so no result is ours.
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
