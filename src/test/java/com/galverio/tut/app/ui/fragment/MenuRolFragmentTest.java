/*
 * Tests the role home screen against notice counts that the server works out from data each test
 * creates first. The public static helpers log in, publish tasks, send offers and messages over
 * the server API, and the inbox, message and push tests reuse them. The screen helpers wait for
 * the home's notices, then tap a notice or button, check the screen it opens and press back. Every
 * test creates its data and logs in with entrar before abrirMain, so the home loads with that
 * user's counts.
 */
package com.galverio.tut.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.R;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.helpers.Cryptor;
import com.galverio.tut.app.utils.helpers.Sesion;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

/** The role home with the notices the server counts from real data, and its buttons. */
public class MenuRolFragmentTest extends AppTest {

    // ---- setup data (also used by the inbox, message and push tests)

    /** A server token for a user, without touching the app's session. */
    public static String token(String usuario) throws Exception {
        // The password goes through Cryptor.encryp, as the login endpoint expects, and the token
        // is read from result.token of the reply.
        return api("usuarios/login", "identity", usuario, "credential", Cryptor.encryp(CLAVE))
                .getAsJsonObject("result").get("token").getAsString();
    }

    public static String idDe(String token) throws Exception {
        // Unlike login, usuarios/get returns the id at the top level of the reply, not under
        // result.
        return api("usuarios/get", "token", token).get("id").getAsString();
    }

    /**
     * Returns the local date shifted by dias days (negative goes back), in d/M/yyyy with no
     * leading zeros, so day 5 of month 3 starts "5/3/". Locale.US keeps the digits the same
     * whatever the default locale is.
     */
    static String fecha(int dias) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dias);
        return new SimpleDateFormat("d/M/yyyy", Locale.US).format(c.getTime());
    }

    /** Publishes a task in the city (id, postal code) expiring in {@code dias} days; returns its reference. */
    public static String tarea(String token, String descripcion, String ciudad, String cp, String prof, int dias) throws Exception {
        // Publication is always today and expiry is fecha(dias) days ahead, which is how the tests
        // place a task near its expiry or not. Price and the not-urgent flag are fixed.
        return api("tareas/create", "token", token, "descripcion", descripcion, "profesiones", prof,
                "codigoPostal", cp, "ciudad", ciudad, "fechaPublicacion", fecha(0), "fechaCaducidad", fecha(dias),
                "precio", "90", "urgente", "0").getAsJsonObject("result").get("ref").getAsString();
    }

    /** An offer of the realizador on the task; returns its id. */
    public static String oferta(String token, String ref) throws Exception {
        // Price and remark are fixed, so tests that count offers only vary who offers and on which
        // task.
        return api("ofertas/create", "token", token, "referencia", ref, "precio", "80", "observaciones", "Puedo ir mañana")
                .getAsJsonObject("result").get("id").getAsString();
    }

    /** A message sent by the token's user; {@code clave} is "oid" (offer) or "uid" (user). */
    public static void mensaje(String token, String clave, String id, String asunto, String cuerpo) throws Exception {
        // Including the whole reply in the failure message shows why the server refused the
        // message.
        JsonObject r = api("mensajes/create", "token", token, clave, id, "asunto", asunto, "cuerpo", cuerpo);
        assertEquals(r.toString(), 0, r.get("error").getAsInt());
    }

    // ---- screen helpers


    /** The role home with its notices loaded (after "Inicio" or a back press). */
    static View avisos(MainActivity main) {
        // Waits until the current fragment is the role home, its view exists and aviso_content is
        // visible, which happens once the notices are filled. The null check on getView comes
        // first so findViewById never runs on a fragment without a view.
        espera(() -> actual(main) instanceof MenuRolFragment && actual(main).getView() != null
                && actual(main).getView().findViewById(R.id.aviso_content).getVisibility() == View.VISIBLE);
        return actual(main).getView();
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps a view of the role home, checks the screen it opens, lets it load, and goes back home. */
    static Fragment abre(MainActivity main, int id, Class<?> pantalla) {
        // Calls avisos first so the tap lands on a loaded home, not on one still fetching its
        // notices.
        pulsa(avisos(main), id);
        Fragment f = actual(main);
        // Compares exact classes, so a subclass of the expected screen fails.
        assertEquals(pantalla, f.getClass());
        // Waits until the CARGANDO_DIALOG loading dialog is gone, so the opened screen's request
        // finishes before going back.
        espera(() -> main.getSupportFragmentManager().findFragmentByTag("CARGANDO_DIALOG") == null);
        main.onBackPressed();
        // Returns the opened fragment so callers can check the arguments it was given.
        return f;
    }

    @Test
    public void elInicioDelRealizadorCuentaSusAvisosYCadaUnoAbreSuPantalla() throws Exception {
        String cliente = token(clienteNuevo());
        // A worker of Dos Hermanas (Sevilla) and carpenter (5): his zone holds only this test's tasks.
        String obrero = unico("obrero");
        api("usuarios/create-proveedor", "usuario", obrero, "password", Cryptor.encryp(CLAVE), "email", obrero + "@correo.es",
                "nombre", "Pedro", "apellidos", "Lopez", "nombreComercial", "Carpinteria " + obrero, "codigoPostal", "41700",
                "ciudad", "17", "telefono", "600333444", "radioAccion", "20", "experiencia", "10 años", "profesiones", "5, ");
        tarea(cliente, "Arreglar una puerta", "16", "41001", "5", 10);
        tarea(cliente, "Montar un armario", "16", "41001", "5", 10);
        // Profession 3 differs from the worker's 5, so this task is left out of the zone count of
        // 2 asserted below.
        tarea(cliente, "Pintar una valla", "16", "41001", "3", 10);
        // This profession-5 task is in another city and postal code, and the asserted zone count
        // of 2 leaves it out. The worker's offer on it gives the one task with offers, and the two
        // messages that follow on that offer give the two unread.
        String oferta = oferta(token(obrero), tarea(cliente, "Cambiar una ventana", "1", "28001", "5", 10));
        mensaje(cliente, "oid", oferta, "Sobre tu oferta", "¿Puedes el lunes?");
        mensaje(cliente, "oid", oferta, "Material", "Trae las bisagras");
        // Logs the worker into the app session only after the data exists, so the home's first
        // load already sees it.
        entrar(obrero);

        MainActivity main = abrirMain();
        // Group 0 of the side menu opens the role home.
        pulsaGrupo(main, 0);
        View v = avisos(main);
        assertEquals(MenuRolFragment.TITLE_REALIZADOR, texto(v, R.id.title_menu_rol));
        assertEquals("Hola " + obrero + " \n¿Qué desea hacer?", texto(v, R.id.txt_mensaje_menu_rol));
        assertEquals("Tienes 2 tareas nuevas en tu zona", texto(v, R.id.txt_menu_aviso1));
        assertEquals("Tienes 1 tarea con ofertas", texto(v, R.id.txt_menu_aviso2));
        assertEquals("Tienes 2 mensajes sin leer", texto(v, R.id.txt_menu_aviso3));
        assertEquals(View.VISIBLE, v.findViewById(R.id.content_menu_realizador).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.content_menu_ofertante).getVisibility());

        abre(main, R.id.txt_menu_aviso1, TareaRecibidaFragment.class);
        Fragment pujas = abre(main, R.id.txt_menu_aviso2, GestionarPropuestasFragment.class);
        // The second notice opens the proposals screen with status "enviadas", not the default
        // list the button below opens.
        assertEquals("enviadas", pujas.getArguments().getString("status"));
        abre(main, R.id.txt_menu_aviso3, BandejaEntradaFragment.class);
        abre(main, R.id.btn_menu_buscar_trabajo, ViewSearchFragment.class);
        abre(main, R.id.btn_menu_gestion_propuesta, GestionarPropuestasFragment.class);
        // Checks that the last back press returned to a loaded home.
        avisos(main);
    }

    @Test
    public void elInicioDelOfertanteCuentaSusAvisosYCadaUnoAbreSuPantalla() throws Exception {
        String obrero = token(realizadorNuevo("1, "));
        String cliente = clienteNuevo();
        String tc = token(cliente);
        // Only this task expires in 2 days, so it alone counts as about to expire. The tasks below
        // expire in 10 and 20 days.
        String caduca = oferta(obrero, tarea(tc, "Cambiar el grifo", "1", "28001", "1", 2));
        oferta(obrero, tarea(tc, "Reparar la cisterna", "1", "28001", "1", 10));
        tarea(tc, "Pintar el pasillo", "1", "28001", "3", 20);
        // The worker's single message to the client gives the singular "1 mensaje".
        mensaje(obrero, "oid", caduca, "Pregunta", "¿Hay aparcamiento?");
        entrar(cliente);

        MainActivity main = abrirMain();
        pulsaGrupo(main, 0);
        View v = avisos(main);
        assertEquals(MenuRolFragment.TITLE_OFERTANTE, texto(v, R.id.title_menu_rol));
        assertEquals("Tienes 2 ofertas nuevas", texto(v, R.id.txt_menu_aviso1));
        assertEquals("Tienes 1 tarea a punto de caducar", texto(v, R.id.txt_menu_aviso2));
        assertEquals("Tienes 1 mensaje sin leer", texto(v, R.id.txt_menu_aviso3));
        assertEquals(View.VISIBLE, v.findViewById(R.id.content_menu_ofertante).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.content_menu_realizador).getVisibility());

        abre(main, R.id.txt_menu_aviso1, OfertaRecibidaFragment.class);
        abre(main, R.id.txt_menu_aviso2, AnuncioPublicadoFragment.class);
        abre(main, R.id.txt_menu_aviso3, BandejaEntradaFragment.class);
        abre(main, R.id.btn_menu_publicar_tarea, PublicarTareaFragment.class);
        abre(main, R.id.btn_menu_propuesta_recibida, OfertaRecibidaFragment.class);
        abre(main, R.id.btn_menu_anuncio_publicado, AnuncioPublicadoFragment.class);
        avisos(main);
    }


    @Test
    public void conAmbosRolesElMenuAbreCadaInicio() throws Exception {
        String obrero = realizadorNuevo("1, ");
        // Adds the client role to the worker, confirming with the current password, so the menu
        // offers both homes.
        api("usuarios/add-rol-cliente", "token", token(obrero), "actual_password", Cryptor.encryp(CLAVE));
        entrar(obrero);

        MainActivity main = abrirMain();
        pulsaGrupo(main, 0);
        assertEquals(MenuRolFragment.TITLE_REALIZADOR, texto(avisos(main), R.id.title_menu_rol));
        // Child 0 of group 5 opens the client home, which shows zero counts for this new user.
        pulsaHijo(main, 5, 0);
        View v = avisos(main);
        assertEquals(MenuRolFragment.TITLE_OFERTANTE, texto(v, R.id.title_menu_rol));
        assertEquals("Tienes 0 ofertas nuevas", texto(v, R.id.txt_menu_aviso1));
        // Child 0 of group 6 opens a home whose second notice uses the worker's wording, "tareas
        // con ofertas".
        pulsaHijo(main, 6, 0);
        assertEquals("Tienes 0 tareas con ofertas", texto(avisos(main), R.id.txt_menu_aviso2));
    }

    @Test
    public void unaRespuestaRechazadaMuestraLosTextosSinAvisosYNadaQuePulsar() throws Exception {
        Sesion sesion = entrar(clienteNuevo());
        // A token the server rejects makes the notice request fail, so the home falls back to its
        // texts without counts.
        sesion.setTokenAuth("caducado");

        MainActivity main = abrirMain();
        pulsaGrupo(main, 0);
        View v = avisos(main);
        assertEquals("No tiene avisos nuevos", texto(v, R.id.txt_menu_aviso1));
        assertEquals("No tiene tareas a punto de caducar", texto(v, R.id.txt_menu_aviso2));
        assertEquals("No tiene mensajes sin leer", texto(v, R.id.txt_menu_aviso3));
        // None of the notices can be tapped when the counts did not load.
        for (int id : new int[]{R.id.txt_menu_aviso1, R.id.txt_menu_aviso2, R.id.txt_menu_aviso3}) {
            assertFalse(v.findViewById(id).hasOnClickListeners());
        }
        assertTrue(v.findViewById(R.id.progress_aviso).getVisibility() == View.GONE);
    }
}
