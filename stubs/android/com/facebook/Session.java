// Stand-in for the Facebook SDK 3.x (com.facebook), which no registry serves, for runs and tests.
package com.facebook;

public class Session {

    // No Facebook session is ever opened here.
    public static Session getActiveSession() {
        return null;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }
}
