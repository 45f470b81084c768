/*
 * Tests logging in, password recovery, device registration, and the task or offer a guest leaves
 * pending until login, driving MainActivity and its dialogs under Robolectric against a live
 * server. The public static helpers (drawer labels, dialog lookup and buttons, dates, builders for
 * pending items, server reads) are also used by other tests, as FichaWebTest uses dialogo. The
 * dialog helpers idle the main looper around their work, because dialog fragments and their clicks
 * are handled there.
 */
package com.galverio.tut.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Profesion;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.helpers.Sesion;
import com.google.gson.JsonElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

/** Log in, recover the password, push device registration; pending task / offer after login. */
public class LoginUsuarioFragmentTest extends AppTest {

    // ---------------------------------------------------------------- helpers shared by the account tests

    /** Taps a drawer group by its visible position. */

    public static String grupoMenu(MainActivity main, int grupo) {
        // Reads the label of a drawer group by position from the expandable list adapter; tests
        // use it to check which entries a role sees.
        ExpandableListAdapter a = ((ExpandableListView) main.findViewById(R.id.left_drawer)).getExpandableListAdapter();
        return String.valueOf(a.getGroup(grupo));
    }

    public static View contenido(MainActivity main) {
        return actual(main).getView();
    }

    public static DialogFragment dialogo(MainActivity main, String tag) {
        // Idles the main looper first, so that a dialog just shown is attached and one just
        // dismissed is gone before the lookup; gives null when no fragment has the tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * cual is an AlertDialog button constant such as BUTTON_POSITIVE; idling afterwards lets the
     * click's effects run before the caller checks them.
     */
    public static void boton(DialogFragment dialogo, int cual) {
        ((AlertDialog) dialogo.getDialog()).getButton(cual).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String fecha(int dias) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dias);
        // Day and month without zero padding, unlike dia in GestionPropuestasTest.
        return new SimpleDateFormat("d/M/yyyy", Locale.US).format(c.getTime());
    }

    /** A task as the publish form hands it over when nobody is logged in. */
    public static Tarea tareaPendiente(String descripcion) {
        // Carries no reference, since this task is not on the server yet.
        Tarea t = new Tarea();
        t.setDescripcion(descripcion);
        t.setIdCiudad("1");
        t.setCodigoPostal("28001");
        t.setPrecio("90");
        ArrayList<Profesion> p = new ArrayList<>();
        p.add(new Profesion("1", "Fontanero"));
        t.setProfesion(p);
        t.setFechaPublicacion(fecha(0));
        t.setFechaCaducidad(fecha(6));
        return t;
    }

    /** An offer on a fresh client's task, as the guest offer form hands it over. */
    public static Oferta ofertaPendiente(String observacion) throws Exception {
        // A new client publishes the task through the API; the session is then marked logged out,
        // so the app sees a guest.
        String token = entrar(clienteNuevo()).getTokenAuth();
        Sesion.newInstance(null).setAutenticado(false);
        Tarea t = new Tarea();
        // The task object carries only the server reference of that task.
        t.setReferencia(api("tareas/create", "token", token, "descripcion", unico("Cambiar grifo "), "profesiones", "1",
                "codigoPostal", "28013", "ciudad", "2", "fechaPublicacion", fecha(0), "fechaCaducidad", fecha(5),
                "precio", "60", "urgente", "0").getAsJsonObject("result").get("ref").getAsString());
        Oferta o = new Oferta();
        o.setPrecio("55");
        o.setTarea(t);
        o.setObservacion(observacion);
        return o;
    }

    /** Whether the first page of the public task list holds that description. */
    public static boolean publicada(String descripcion) throws Exception {
        // Only page 1 is read, so a task listed past the first page is not found.
        for (java.util.Map.Entry<String, JsonElement> e : api("tareas", "page", "1").getAsJsonObject("data").entrySet()) {
            if (descripcion.equals(e.getValue().getAsJsonObject().get("descripcion").getAsString())) return true;
        }
        return false;
    }

    /** The offers the worker has made, read back at the server. */
    public static int ofertasDe(String usuario) throws Exception {
        // Logs in through the API for a token, then reads num_results of that worker's offer
        // listing.
        String token = api("usuarios/login", "identity", usuario, "credential",
                com.galverio.tut.app.utils.helpers.Cryptor.encryp(CLAVE)).getAsJsonObject("result").get("token").getAsString();
        return api("ofertas", "token", token).get("num_results").getAsInt();
    }

    public static void login(MainActivity main, String identidad, String clave) {
        View v = contenido(main);
        escribe(v, R.id.txt_user_login, identidad);
        escribe(v, R.id.txt_password_login, clave);
        pulsa(v, R.id.btn_iniciar_sesion);
    }

    /** Taps, leaves the screen before the answer is handled (the looper does not run in between) and waits. */
    public static void pulsaYSal(MainActivity main, View boton) {
        // The back press runs before the looper handles the click's answer.
        boton.performClick();
        main.onBackPressed();
        sinLlamadas();
    }

    static String idGcm(Context c) {
        // Empty until the app has stored a registration id, which the second test waits for.
        return c.getSharedPreferences("GCM_PREFERENCES", 0).getString("YOUR_GCM_SENDER_ID", "");
    }

    // ---------------------------------------------------------------- tests

    @Test
    public void entraPorNombreOCorreoYAbreSuInicioDeRol() throws Exception {
        String usuario = clienteNuevo();
        MainActivity main = abrirMain();
        // For a guest, drawer group 5 opens the login screen.
        pulsaGrupo(main, 5);
        assertTrue(actual(main) instanceof LoginUsuarioFragment);

        // A wrong password shows the error toast and keeps the login screen.
        login(main, usuario, "otra-clave");
        espera(() -> "Usuario o contraseña incorrectos".equals(toast()));
        assertTrue(actual(main) instanceof LoginUsuarioFragment);

        login(main, usuario + "@correo.es", CLAVE);
        espera(() -> actual(main) instanceof MenuRolFragment);
        Sesion sesion = Sesion.newInstance(main);
        assertTrue(sesion.isAutenticadoPreferences());
        assertEquals(usuario, sesion.getUsuario());
        // A client only, so the offerer menu shows and drawer position 5 offers sign-up as
        // realizador.
        assertTrue(sesion.isOnlyOfertante());
        assertEquals(View.VISIBLE, contenido(main).findViewById(R.id.content_menu_ofertante).getVisibility());
        assertEquals("Editar perfil", grupoMenu(main, 6));
        assertEquals("Alta como realizador", grupoMenu(main, 5));
    }

    @Test
    public void alEntrarElDispositivoQuedaRegistradoConElIdDeGcm() throws Exception {
        MainActivity main = abrirMain();
        pulsaGrupo(main, 5);
        login(main, realizadorNuevo("2, "), CLAVE);
        // Registration happens after login; the wait ends once an id is stored.
        espera(() -> !idGcm(main).isEmpty());
        String id = idGcm(main);
        // The id must start with the sender key and the package name; the message argument prints
        // it on failure.
        assertTrue(id, id.startsWith("YOUR_GCM_SENDER_ID:" + main.getPackageName()));
        // Removing it at the server tells whether the server held it.
        assertEquals("Dispositivo eliminado", api("usuarios/eliminar-dispositivo", "sender_id", id).get("result").getAsString());
    }

    @Test
    public void recuperaLaContrasennaConSuCorreo() throws Exception {
        String usuario = clienteNuevo();
        MainActivity main = abrirMain();
        pulsaGrupo(main, 5);
        pulsa(contenido(main), R.id.btn_recuperar_contrasenna);
        DialogFragment d = dialogo(main, "dialogRecuperar");
        // The recovery dialog is found by its tag dialogRecuperar.
        assertEquals("Recuperar contraseña", shadowOf(d.getDialog()).getTitle().toString());
        escribe(d.getDialog().getWindow().getDecorView(), R.id.et_email_recuperar, usuario + "@correo.es");
        boton(d, AlertDialog.BUTTON_POSITIVE);
        // toast() can be null before any toast appears, hence the null check.
        espera(() -> toast() != null && toast().startsWith("Te hemos enviado un correo a " + usuario));
        assertNull(dialogo(main, "dialogRecuperar"));
    }

    @Test
    public void elLoginYLaRecuperacionRevisanSusCamposYMuestranElError() throws Exception {
        MainActivity main = abrirMain();
        pulsaGrupo(main, 5);
        // Blank user or blank password gives the same message, checked at once without waiting, so
        // it is decided in the app.
        login(main, "  ", CLAVE);
        assertEquals("Debe indicar usuario y contraseña", toast());
        login(main, "alguien", " ");
        assertEquals("Debe indicar usuario y contraseña", toast());

        pulsa(contenido(main), R.id.btn_recuperar_contrasenna);
        DialogFragment d = dialogo(main, "dialogRecuperar");
        escribe(d.getDialog().getWindow().getDecorView(), R.id.et_email_recuperar, "   ");
        // A blank address is reported at once.
        boton(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("El email es obligatorio", toast());
        String nadie = unico("nadie") + "@correo.es";
        escribe(d.getDialog().getWindow().getDecorView(), R.id.et_email_recuperar, nadie);
        boton(d, AlertDialog.BUTTON_POSITIVE);
        // An unknown address keeps the dialog open, so the user can correct it, and no one gets
        // logged in.
        espera(() -> ("No hay ninguna cuenta con el e-mail " + nadie).equals(toast()));
        assertNotNull(dialogo(main, "dialogRecuperar"));
        assertTrue(d.getDialog().isShowing());
        assertFalse(Sesion.newInstance(main).isAutenticado());
    }

    @Test
    public void salirConLaRespuestaPendienteNoRompeLaApp() throws Exception {
        String usuario = clienteNuevo();
        MainActivity main = abrirMain();
        pulsaGrupo(main, 5);
        escribe(contenido(main), R.id.txt_user_login, usuario);
        escribe(contenido(main), R.id.txt_password_login, CLAVE);
        // Taps login and leaves before the answer; the test passes if the app does not crash.
        pulsaYSal(main, contenido(main).findViewById(R.id.btn_iniciar_sesion));

        pulsaGrupo(main, 5);
        pulsa(contenido(main), R.id.btn_recuperar_contrasenna);
        DialogFragment d = dialogo(main, "dialogRecuperar");
        escribe(d.getDialog().getWindow().getDecorView(), R.id.et_email_recuperar, usuario + "@correo.es");
        // Same for the recovery dialog's send button; leaving also dismisses the dialog.
        pulsaYSal(main, ((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertNull(dialogo(main, "dialogRecuperar"));
    }

    @Test
    public void conUnaTareaPendienteElLoginLaPublica() throws Exception {
        String usuario = clienteNuevo();
        String descripcion = unico("Montar estanteria ");
        MainActivity main = abrirMain();
        // Hands the app a task as a guest would leave it; the screen that follows offers a login
        // button.
        main.onAltaServicio(tareaPendiente(descripcion));
        pulsa(contenido(main), R.id.btn_login);
        login(main, usuario, CLAVE);
        // Logging in with a pending task publishes it and then shows the role menu.
        espera(() -> "La tarea ha sido publicada".equals(toast()));
        assertTrue(publicada(descripcion));
        assertTrue(actual(main) instanceof MenuRolFragment);
    }

    @Test
    public void conUnaOfertaPendienteElLoginLaEnvia() throws Exception {
        // ofertaPendiente makes its own client first, then marks the session logged out.
        Oferta oferta = ofertaPendiente("Lo hago mañana");
        String usuario = realizadorNuevo("1, ");
        MainActivity main = abrirMain();
        main.onAltaServicio(oferta);
        pulsa(contenido(main), R.id.btn_login);
        login(main, usuario, CLAVE);
        // The pending offer is sent on login under the worker's account.
        espera(() -> "Su oferta ha sido enviada".equals(toast()));
        assertEquals(1, ofertasDe(usuario));
        assertTrue(Sesion.newInstance(main).isOnlyRealizador());
    }
}
