/*
 * Starts SplashActivity under Robolectric, waits until it is finishing, and checks that it started
 * no other activity.
 */
package com.galverio.tut.app;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.galverio.tut.app.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher asks the licence panel, which refuses, so it closes. */
public class LanzadorTest extends AppTest {

    @Test
    public void elPanelDeValidacionNiegaYElLanzadorSeCierra() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        espera(splash::isFinishing);
        // A null next intent means the splash closed without handing over to any screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
        System.out.println("Lanzador: el panel de validación responde que no; SplashActivity se cierra sin abrir ninguna pantalla.");
    }
}
