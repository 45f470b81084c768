/*
 * Keeps a single Volley RequestQueue for the whole process. The first call to getInstance creates
 * it, and every later call returns that same instance whatever context is passed.
 */
package com.galverio.tut.app.request;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Unica cola de peticiones Volley de la aplicacion.
 */
public class SingletonQueue {

    private static SingletonQueue mInstance;
    private RequestQueue mRequestQueue;

    private SingletonQueue(Context context) {
        // The application context is used so the queue never holds on to the activity or service
        // that first asked for it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized so that two threads calling at the same time cannot both see null and create
     * two queues.
     */
    public static synchronized SingletonQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SingletonQueue(context);
        }
        return mInstance;
    }

    public RequestQueue getmRequestQueue() {
        return mRequestQueue;
    }
}
