/*
 * Drives MainActivity's drawer with a logged-in user. The log-out entry asks for confirmation,
 * clears the session, unregisters the push id and restarts at SplashActivity. For a worker-only
 * user, a separate drawer entry adds the client role. Dialogs, buttons and menu labels come from
 * LoginUsuarioFragmentTest helpers, and group numbers follow the drawer layout: group 5 logs in
 * without a session, 7 is log out for a client and 4 is the role sign-up for a worker.
 */
package com.galverio.tut.app.ui.activity;

import static com.galverio.tut.app.ui.fragment.LoginUsuarioFragmentTest.boton;
import static com.galverio.tut.app.ui.fragment.LoginUsuarioFragmentTest.dialogo;
import static com.galverio.tut.app.ui.fragment.LoginUsuarioFragmentTest.grupoMenu;
import static com.galverio.tut.app.ui.fragment.LoginUsuarioFragmentTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.ui.fragment.MenuRolFragment;
import com.galverio.tut.app.ui.fragment.PublicarTareaFragment;
import com.galverio.tut.app.utils.helpers.Cryptor;
import com.galverio.tut.app.utils.helpers.Sesion;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Log out (with the push device's removal) and a worker becomes client too. */
public class MainActivitySesionTest extends AppTest {

    /**
     * Returns the push id saved in the GCM preferences, or an empty string when none is stored,
     * which the tests read as not registered.
     */
    static String idGcm(MainActivity main) {
        return main.getSharedPreferences("GCM_PREFERENCES", 0).getString("YOUR_GCM_SENDER_ID", "");
    }

    static String mensaje(DialogFragment d) {
        return shadowOf((AlertDialog) d.getDialog()).getMessage().toString();
    }

    @Test
    public void cerrarSesionPideConfirmacionBorraElDispositivoYReiniciaSinSesion() throws Exception {
        MainActivity main = abrirMain();
        pulsaGrupo(main, 5);
        login(main, clienteNuevo(), CLAVE);
        // Registration happens after login without blocking, so the test polls until an id is
        // stored and keeps it to query the server later.
        espera(() -> !idGcm(main).isEmpty());
        String id = idGcm(main);
        Sesion sesion = Sesion.newInstance(main);

        pulsaGrupo(main, 7);
        DialogFragment d = dialogo(main, "CONFIRMACION_DIALOG");
        assertEquals("¿Desea cerrar la sesión?", mensaje(d));
        // Cancelling must leave both the session and the role menu opened by login untouched.
        boton(d, AlertDialog.BUTTON_NEGATIVE);
        assertNull(dialogo(main, "CONFIRMACION_DIALOG"));
        assertTrue(sesion.isAutenticado());
        assertTrue(actual(main) instanceof MenuRolFragment);

        pulsaGrupo(main, 7);
        boton(dialogo(main, "CONFIRMACION_DIALOG"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        Intent reinicio = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), reinicio.getComponent().getClassName());
        // The restart clears the back stack above SplashActivity, so no logged-in screen stays
        // reachable.
        assertTrue((reinicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(sesion.isAutenticadoPreferences());
        espera(() -> idGcm(main).isEmpty());
        // Asking the server to remove the old id again gets this answer, which shows the log-out
        // already removed it.
        assertEquals("El dispositivo no estaba registrado",
                api("usuarios/eliminar-dispositivo", "sender_id", id).get("result").getAsString());
        assertEquals("Iniciar sesión", grupoMenu(abrirMain(), 5));
    }

    @Test
    public void laConfirmacionContestaUnaVezYSeGuardaConLaApp() throws Exception {
        entrar(clienteNuevo());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        pulsaGrupo(main, 3);
        esperaCargas(main);
        pulsaGrupo(main, 7);
        boton(dialogo(main, "CONFIRMACION_DIALOG"), AlertDialog.BUTTON_NEGATIVE);
        // Cancelling steps back once in the menu's history (selectLastItem logs each step).
        assertEquals(1, ShadowLog.getLogsForTag("Grupo Back").size());

        // Going to the background with the dialog open: the device parcels the saved state.
        pulsaGrupo(main, 7);
        Bundle estado = new Bundle();
        c.saveInstanceState(estado);
        // Writing the bundle to a parcel fails on any value that cannot be parcelled, so this
        // checks the open dialog's saved state.
        estado.writeToParcel(Parcel.obtain(), 0);
    }

    @Test
    public void unRealizadorSeDaDeAltaComoOfertanteYVaAPublicar() throws Exception {
        String usuario = realizadorNuevo("3, ");
        Sesion sesion = entrar(usuario);
        MainActivity main = abrirMain();
        assertEquals("Alta como ofertante", grupoMenu(main, 4));
        pulsaGrupo(main, 4);
        DialogFragment d = dialogo(main, "CONFIRMACION_DIALOG");
        assertEquals("¿Desea darse de alta también como ofertante?", mensaje(d));
        boton(d, AlertDialog.BUTTON_POSITIVE);
        espera(() -> "Ya puedes publicar tareas".equals(toast()));
        assertEquals(PublicarTareaFragment.class, actual(main).getClass());
        assertTrue(sesion.isAllRol());
        assertEquals("Ofertante", grupoMenu(main, 5));
        // The server's own login answer must now list both roles, not only the local session.
        assertEquals("[2,3]", api("usuarios/login", "identity", usuario, "credential", Cryptor.encryp(CLAVE))
                .getAsJsonObject("result").get("roles").toString());
    }
}
