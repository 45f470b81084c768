package com.galverio.tut.app.classes;

public class Application {

    /**
     * Trackers de Google Analytics: APP_TRACKER se crea con el id de R.string.id_analytics y
     * GLOBAL_TRACKER con la configuracion de R.xml.global_tracker.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER
    }
}
