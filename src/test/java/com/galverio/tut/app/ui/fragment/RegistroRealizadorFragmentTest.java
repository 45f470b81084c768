/*
 * Covers sign-up with worker data (commercial name, radius, experience, professions) in three
 * ways: manually, prefilled from a Facebook test profile, and with a pending offer that is sent
 * once sign-up completes. It also covers a logged-in client adding worker data to an existing
 * account. The helpers fill the form in blocks: `profesiones` ticks names in the search dialog,
 * `comercial` and `basicos` type the fields, and `basicos` waits for the postal code's city.
 * `guarda` ticks the terms and saves, and `datos` logs in through the API and reads the stored
 * user. Validation tests check which messages come together and which come alone. The Facebook
 * profile is static and is cleared after each test.
 */
package com.galverio.tut.app.ui.fragment;

import static com.galverio.tut.app.ui.fragment.LoginUsuarioFragmentTest.contenido;
import static com.galverio.tut.app.ui.fragment.LoginUsuarioFragmentTest.grupoMenu;
import static com.galverio.tut.app.ui.fragment.LoginUsuarioFragmentTest.ofertaPendiente;
import static com.galverio.tut.app.ui.fragment.LoginUsuarioFragmentTest.ofertasDe;
import static com.galverio.tut.app.ui.fragment.RegistroUsuarioFragmentTest.lineas;
import static com.galverio.tut.app.ui.fragment.RegistroUsuarioFragmentTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.StrucListSearch;
import com.galverio.tut.app.ui.activity.LoaderActivity;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.helpers.Cryptor;
import com.galverio.tut.app.utils.helpers.Sesion;
import com.google.gson.JsonObject;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Sign up as worker (manual, Facebook, pending offer) and a client becomes worker too. */
public class RegistroRealizadorFragmentTest extends AppTest {

    @After
    public void sinPerfilDeFacebook() {
        // The test profile is static, so clearing it stops one test's profile from signing up in
        // the next.
        SimpleFacebook.setTestProfile(null);
    }

    /** Opens the professions dialog and ticks those names. */
    static void profesiones(MainActivity main, String... nombres) {
        View v = contenido(main);
        // The profession button is waited for until visible before it is clicked.
        espera(() -> v.findViewById(R.id.btn_profesion_registro).getVisibility() == View.VISIBLE);
        pulsa(v, R.id.btn_profesion_registro);
        DialogSearchFragment d = (DialogSearchFragment) LoginUsuarioFragmentTest.dialogo(main, "fragment_edit_name");
        ListView lista = (ListView) d.getView().findViewById(R.id.lista_search);
        List<String> elegir = Arrays.asList(nombres);
        // Scans every adapter row and clicks a fresh view for each match, so ticks follow the
        // list's order rather than the order of the arguments. Names that are not in the list are
        // ignored.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (elegir.contains(((StrucListSearch) lista.getAdapter().getItem(i)).getNombre())) {
                lista.getAdapter().getView(i, null, lista).performClick();
            }
        }
        // The done button passes the ticked names back to the form.
        pulsa(d.getView(), R.id.btn_dialog_search_done);
    }

    /** The commercial block, shown both logged out and logged in. */
    static void comercial(View v, String nombreComercial, String km, String experiencia) {
        escribe(v, R.id.et_nombre_comercial_registro_realizador, nombreComercial);
        escribe(v, R.id.et_km_registro_realizador, km);
        escribe(v, R.id.et_experiencia_registro_realizador, experiencia);
    }

    static void basicos(View v, String usuario, String clave, String repetida) {
        escribe(v, R.id.et_usuario_registro_realizador, usuario);
        escribe(v, R.id.et_telefono_registro_realizador, "600999000");
        escribe(v, R.id.et_password_registro_realizador, clave);
        escribe(v, R.id.et_repita_registro_realizador, repetida);
        // The postal code is typed last. The wait for "Madrid" ensures the lookup has filled the
        // city before saving.
        escribe(v, R.id.et_cp_registro_realizador, "28013");
        espera(() -> "Madrid".equals(texto(v, R.id.btn_ciudad_registro)));
    }

    static void guarda(View v) {
        ((CheckBox) v.findViewById(R.id.check_acepto_termino)).setChecked(true);
        pulsa(v, R.id.btn_guarda_registro_realizador);
    }

    static JsonObject datos(String usuario) throws Exception {
        // Logs in with the password encrypted by Cryptor, reads the token under "result", and
        // fetches the full user with it.
        String token = api("usuarios/login", "identity", usuario, "credential", Cryptor.encryp(CLAVE))
                .getAsJsonObject("result").get("token").getAsString();
        return api("usuarios/get", "token", token);
    }

    @Test
    public void seDaDeAltaComoRealizadorConSusProfesiones() throws Exception {
        MainActivity main = abrirMain();
        pulsaGrupo(main, 4);
        pulsa(contenido(main), R.id.btn_registro_manual);
        View v = contenido(main);
        String usuario = unico("jorge");
        escribe(v, R.id.et_nombre_registro_realizador, "Jorge");
        escribe(v, R.id.et_apellido_registro_realizador, "Blanco");
        escribe(v, R.id.et_email_registro_realizador, usuario + "@correo.es");
        comercial(v, "Electricidad Blanco", "15", "Ocho años");
        profesiones(main, "Electricista", "Cerrajero");
        assertEquals("Electricista, Cerrajero", texto(v, R.id.btn_profesion_registro));
        basicos(v, usuario, CLAVE, CLAVE);
        guarda(v);
        // A manual sign-up does not log in: the app returns to MainFragment with no authenticated
        // session.
        espera(() -> "Registro completado. Ya puedes iniciar sesión".equals(toast()));
        assertTrue(actual(main) instanceof MainFragment);
        assertFalse(Sesion.newInstance(main).isAutenticado());

        JsonObject r = datos(usuario).getAsJsonObject("datos_realizador");
        assertEquals("Electricidad Blanco", r.get("nombreComercial").getAsString());
        // Professions are stored as id/name objects, in the order they were ticked.
        assertEquals("[{\"id\":\"2\",\"nombre\":\"Electricista\"},{\"id\":\"6\",\"nombre\":\"Cerrajero\"}]", r.get("profesiones").toString());
    }

    @Test
    public void conFacebookYUnaOfertaPendienteElAltaLlegaRellenaYEnviaLaOferta() throws Exception {
        String usuario = unico("sara");
        // The Profile fields are used in this order: e-mail, first name, last name, and web
        // address, which is asserted below as the web field.
        SimpleFacebook.setTestProfile(new Profile(usuario + "@correo.es", "Sara", "Ortega", "http://sara.example/"));
        MainActivity main = abrirMain();
        // Gives the activity a pending offer before sign-up, so saving the form also sends it.
        main.onAltaServicio(ofertaPendiente("Tengo el material"));
        pulsa(contenido(main), R.id.btn_registro_facebook);
        View v = contenido(main);
        assertTrue(actual(main) instanceof RegistroRealizadorFragment);
        assertEquals("Sara", texto(v, R.id.et_nombre_registro_realizador));
        assertEquals("Ortega", texto(v, R.id.et_apellido_registro_realizador));
        assertEquals(usuario + "@correo.es", texto(v, R.id.et_email_registro_realizador));
        assertEquals("http://sara.example/", texto(v, R.id.et_web_registro_realizador));
        comercial(v, "Fontaneria Ortega", "30", "Cinco años");
        profesiones(main, "Fontanero");
        basicos(v, usuario, CLAVE, CLAVE);
        guarda(v);
        espera(() -> "Su oferta ha sido enviada".equals(toast()));
        // Exactly one offer exists for the new user, so the pending offer is sent once.
        assertEquals(1, ofertasDe(usuario));
        assertEquals("http://sara.example/", datos(usuario).getAsJsonObject("datos_realizador").get("web").getAsString());
    }

    @Test
    public void unOfertanteSeDaDeAltaTambienComoRealizador() throws Exception {
        String usuario = clienteNuevo();
        entrar(usuario);
        MainActivity main = abrirMain();
        // For a logged-in client, this menu entry opens the same form with the basic-data and
        // password blocks hidden.
        pulsaGrupo(main, 5);
        View v = contenido(main);
        assertTrue(actual(main) instanceof RegistroRealizadorFragment);
        assertEquals(View.GONE, v.findViewById(R.id.content_datos_basicos).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.content_password_realizador).getVisibility());
        // Waits until both the e-mail and the city have been filled in from the account.
        espera(() -> (usuario + "@correo.es").equals(texto(v, R.id.et_email_registro_realizador))
                && "Madrid".equals(texto(v, R.id.btn_ciudad_registro)));
        // Lets the form's loads finish before typing, so they do not overwrite the new values.
        esperaCargas(main);
        comercial(v, "Clara Reformas", "10", "Dos años");
        profesiones(main, "Pintor");
        guarda(v);
        espera(() -> "Ya eres realizador".equals(toast()));

        Sesion sesion = Sesion.newInstance(main);
        // The session now holds both roles, and the menu shows the worker entry.
        assertTrue(sesion.isAllRol());
        assertTrue(actual(main) instanceof MenuRolFragment);
        assertEquals("Realizador", grupoMenu(main, 6));
        assertEquals("Pintor", datos(usuario).getAsJsonObject("datos_realizador")
                .getAsJsonArray("profesiones").get(0).getAsJsonObject().get("nombre").getAsString());

        // The next start restores the session with the stored password.
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        espera(loader::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sesion.isAutenticadoPreferences());
    }

    @Test
    public void elAltaRevisaCadaCampoYDespuesLasContrasennas() throws Exception {
        MainActivity main = abrirMain();
        pulsaGrupo(main, 4);
        pulsa(contenido(main), R.id.btn_registro_manual);
        View v = contenido(main);
        // The terms are checked before any field, so this toast carries only the terms message.
        pulsa(v, R.id.btn_guarda_registro_realizador);
        assertEquals(main.getString(R.string.mensaje_acepta_termino), toast());

        guarda(v);
        // With every field empty, the toast lists ten messages in this fixed order, with no
        // password message among them.
        assertEquals(lineas(main, R.string.mensaje_form_nombre, R.string.mensaje_form_apellido, R.string.mensaje_form_usuario,
                R.string.mensaje_form_nombre_comercial, R.string.mensaje_form_profesion,
                R.string.mensaje_form_ciudad_codigo_postal, R.string.mensaje_form_km, R.string.mensaje_form_telefono,
                R.string.mensaje_form_email, R.string.mensaje_form_experiencia), toast());

        escribe(v, R.id.et_nombre_registro_realizador, "Eva");
        escribe(v, R.id.et_apellido_registro_realizador, " Paz ");
        escribe(v, R.id.et_email_registro_realizador, unico("eva") + "@correo.es");
        // `comercial` also sets the radius and experience, which pass. Only the too-short values
        // below are reported.
        comercial(v, "  Eva  ", "5", "Poca");
        basicos(v, "eva12", "abc", "abc");
        guarda(v);
        // Short name, surname, username ("eva12"), and commercial name give size messages, and the
        // missing profession is reported too. Passwords are not reported yet.
        assertEquals(lineas(main, R.string.mensaje_form_nombre_size_min, R.string.mensaje_form_apellido_size_min,
                R.string.mensaje_form_usuario_size_min, R.string.mensaje_form_nombre_comercial_size_min,
                R.string.mensaje_form_profesion), toast());

        // Only with every other field right are the passwords looked at, in a toast of their own.
        escribe(v, R.id.et_nombre_registro_realizador, "Evaristo");
        escribe(v, R.id.et_apellido_registro_realizador, "Paz Gil");
        escribe(v, R.id.et_nombre_comercial_registro_realizador, "Jardines Eva");
        // A username from `clienteNuevo` is already taken. That clears local validation here, and
        // the server rejects it on the last save.
        escribe(v, R.id.et_usuario_registro_realizador, clienteNuevo());
        profesiones(main, "Albañil");
        guarda(v);
        // With all other fields valid, the three-character password gets a toast of its own.
        assertEquals(main.getString(R.string.mensaje_size_password), toast());
        escribe(v, R.id.et_password_registro_realizador, "abc123");
        escribe(v, R.id.et_repita_registro_realizador, "abc124");
        guarda(v);
        // Passwords of the right length that differ ("abc123" and "abc124") give only the mismatch
        // message.
        assertEquals(main.getString(R.string.mensaje_password_dif), toast());

        escribe(v, R.id.et_repita_registro_realizador, "abc123");
        guarda(v);
        // The server refuses the taken username, and the form stays open.
        espera(() -> lineas(main, R.string.mensaje_form_usuario_repetido).equals(toast()));
        assertTrue(actual(main) instanceof RegistroRealizadorFragment);

        // Leaving a short password field warns at once.
        View clave = v.findViewById(R.id.et_password_registro_realizador);
        escribe(v, R.id.et_password_registro_realizador, "abc");
        clave.requestFocus();
        // Moving focus from the password field to the repeat field runs the length check at once.
        // The idle then lets the toast appear.
        v.findViewById(R.id.et_repita_registro_realizador).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.mensaje_size_password), toast());
    }

    @Test
    public void sinPoblacionParaElCodigoPostalElAltaLaPideComoLosDemasCampos() throws Exception {
        MainActivity main = abrirMain();
        pulsaGrupo(main, 4);
        pulsa(contenido(main), R.id.btn_registro_manual);
        View v = contenido(main);
        String usuario = unico("luis");
        escribe(v, R.id.et_nombre_registro_realizador, "Luis");
        escribe(v, R.id.et_apellido_registro_realizador, "Prieto");
        escribe(v, R.id.et_email_registro_realizador, usuario + "@correo.es");
        comercial(v, "Cristales Prieto", "15", "Seis años");
        profesiones(main, "Pintor");
        basicos(v, usuario, CLAVE, CLAVE);
        escribe(v, R.id.et_cp_registro_realizador, "99999");
        // 99999 has no town, so the lookup shows the no-result toast and leaves the city empty.
        espera(() -> main.getString(R.string.mensaje_sin_resultado).equals(toast()));
        guarda(v);
        // Of all the fields, only the postal code and city line is reported.
        assertEquals(lineas(main, R.string.mensaje_form_ciudad_codigo_postal), toast());
    }

    @Test
    public void dejarElAltaConLlamadasEnCursoNoRompeLaApp() throws Exception {
        MainActivity main = abrirMain();
        pulsaGrupo(main, 4);
        pulsa(contenido(main), R.id.btn_registro_manual);
        // Loads are finished before the lookup below, so the only call left when the form is
        // closed is that lookup.
        esperaCargas(main);
        // The postal code lookup answers after the form is left; then the save does.
        escribe(contenido(main), R.id.et_cp_registro_realizador, "99999");
        // Leaving while the lookup is pending means its answer comes after the form is gone.
        main.onBackPressed();
        esperaCargas(main);

        pulsa(contenido(main), R.id.btn_registro_manual);
        View v = contenido(main);
        String usuario = unico("rosa");
        escribe(v, R.id.et_nombre_registro_realizador, "Rosa");
        escribe(v, R.id.et_apellido_registro_realizador, "Vidal");
        escribe(v, R.id.et_email_registro_realizador, usuario + "@correo.es");
        comercial(v, "Jardines Vidal", "25", "Tres años");
        profesiones(main, "Carpintero");
        basicos(v, usuario, CLAVE, CLAVE);
        ((CheckBox) v.findViewById(R.id.check_acepto_termino)).setChecked(true);
        // Saves with a plain click and leaves straight away, so the save's answer also comes after
        // the form has gone.
        v.findViewById(R.id.btn_guarda_registro_realizador).performClick();
        main.onBackPressed();
        sinLlamadas();
    }
}
