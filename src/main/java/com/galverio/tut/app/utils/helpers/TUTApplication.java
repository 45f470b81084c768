package com.galverio.tut.app.utils.helpers;

import android.app.Application;
import android.content.Context;

/**
 * Application de la app (declarada en el manifest). Guarda el contexto de la aplicacion para
 * quien no tiene una actividad, como el servicio GcmIntent.
 */
public class TUTApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
