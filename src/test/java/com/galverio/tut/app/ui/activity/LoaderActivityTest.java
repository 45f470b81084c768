/*
 * Opens LoaderActivity and reads the intent it starts before finishing. This runs once with no
 * session and once with a stored session that is then spoiled locally.
 */
package com.galverio.tut.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.utils.helpers.Sesion;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Session restore at start. */
public class LoaderActivityTest extends AppTest {

    /**
     * Builds and sets up the activity, waits on isFinishing, then returns the first activity it
     * started, or null if it started none.
     */
    private Intent abreLoader() {
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        espera(loader::isFinishing);
        return shadowOf(loader).getNextStartedActivity();
    }

    @Test
    public void sinSesionAbreMainActivity() {
        assertEquals(MainActivity.class.getName(), abreLoader().getComponent().getClassName());
    }

    @Test
    public void laSesionGuardadaSigueValidaOSeCierraSiElServidorLaRechaza() throws Exception {
        Sesion sesion = entrar(clienteNuevo());
        assertEquals(MainActivity.class.getName(), abreLoader().getComponent().getClassName());
        assertTrue(sesion.isAutenticado());

        // Only the local password changes, so the next restore sends a credential the server
        // refuses, and the stored authenticated flag must end up false.
        sesion.setPassword("clave-que-no-vale");
        abreLoader();
        assertFalse(sesion.isAutenticadoPreferences());
    }
}
