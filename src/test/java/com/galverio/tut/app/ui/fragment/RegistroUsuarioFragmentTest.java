/*
 * Covers client sign-up, manual and from a Facebook test profile with a pending task that is
 * published once sign-up completes, and editing the logged-in client's profile. `codigoPostal`
 * types the code and waits for the city, `rellena` types the account fields, and `guarda` ticks
 * the terms and saves. `entra` reports whether the API accepts a login, and `lineas` builds the
 * expected validation toast. Validation tests step from an empty form to short values, mismatched
 * passwords, and finally a server rejection, checking the exact lines at each step. Other tests
 * leave forms while a lookup or save is pending.
 */
package com.galverio.tut.app.ui.fragment;

import static com.galverio.tut.app.ui.fragment.LoginUsuarioFragmentTest.contenido;
import static com.galverio.tut.app.ui.fragment.LoginUsuarioFragmentTest.pulsaYSal;
import static com.galverio.tut.app.ui.fragment.LoginUsuarioFragmentTest.publicada;
import static com.galverio.tut.app.ui.fragment.LoginUsuarioFragmentTest.tareaPendiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.R;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.helpers.Cryptor;
import com.galverio.tut.app.utils.helpers.Sesion;
import com.google.gson.JsonObject;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;

import org.junit.After;
import org.junit.Test;

/** Sign up as client (manual, Facebook, pending task) and edit my profile. */
public class RegistroUsuarioFragmentTest extends AppTest {

    @After
    public void sinPerfilDeFacebook() {
        // The profile is static, so it is reset after each test.
        SimpleFacebook.setTestProfile(null);
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Types the postal code (5 characters start the lookup) and waits for the city shown. */
    static void codigoPostal(View v, String cp, String ciudad) {
        escribe(v, R.id.et_cp_registro_ofertante, cp);
        // The wait ends only when the city button shows the expected name. For example, "28100"
        // must show "Alcobendas".
        espera(() -> ciudad.equals(texto(v, R.id.btn_ciudad_registro_ofertante)));
    }

    static void rellena(View v, String usuario, String telefono, String clave, String repetida) {
        escribe(v, R.id.et_usuario_registro_ofertante, usuario);
        escribe(v, R.id.et_telefono_registro_ofertante, telefono);
        escribe(v, R.id.et_password_registro_ofertante, clave);
        escribe(v, R.id.et_repita_registro_ofertante, repetida);
    }

    static void guarda(View v) {
        ((CheckBox) v.findViewById(R.id.check_acepto_termino)).setChecked(true);
        pulsa(v, R.id.btn_guarda_registro_ofertante);
    }

    static boolean entra(String identidad, String clave) throws Exception {
        // Sends the password encrypted with Cryptor, as the app does. An "error" of 0 means the
        // login was accepted.
        return api("usuarios/login", "identity", identidad, "credential", Cryptor.encryp(clave)).get("error").getAsInt() == 0;
    }

    @Test
    public void seDaDeAltaComoOfertanteDesdeElMenuYSigueSinSesion() throws Exception {
        MainActivity main = abrirMain();
        pulsaGrupo(main, 3);
        // In this entry, the sign-up screen hides its login button.
        assertEquals(View.GONE, contenido(main).findViewById(R.id.btn_login).getVisibility());
        pulsa(contenido(main), R.id.btn_registro_manual);
        View v = contenido(main);
        String usuario = unico("lucia");
        escribe(v, R.id.et_nombre_registro_ofertante, "Lucia");
        escribe(v, R.id.et_apellido_registro_ofertante, "Martin");
        escribe(v, R.id.et_email_registro_ofertante, usuario + "@correo.es");
        rellena(v, usuario, "600555666", "lucia123", "lucia123");
        codigoPostal(v, "28013", "Madrid");
        guarda(v);
        espera(() -> "Registro completado. Ya puedes iniciar sesión".equals(toast()));
        assertTrue(actual(main) instanceof MainFragment);
        assertFalse(Sesion.newInstance(main).isAutenticado());
        // The manual sign-up leaves no session, but the new account accepts its password through
        // the API.
        assertTrue(entra(usuario, "lucia123"));
    }

    @Test
    public void conFacebookYUnaTareaPendienteElAltaLlegaRellenaYPublicaLaTarea() throws Exception {
        String descripcion = unico("Arreglar persiana ");
        String usuario = unico("marta");
        MainActivity main = abrirMain();
        main.onAltaServicio(tareaPendiente(descripcion));
        // The stand-in refuses the sign-in until a profile is set: nothing opens.
        pulsa(contenido(main), R.id.btn_registro_facebook);
        assertTrue(actual(main) instanceof AltaServicioFragment);

        // The web address is null. The remaining fields prefill name, surname, and e-mail as
        // asserted below.
        SimpleFacebook.setTestProfile(new Profile(usuario + "@correo.es", "Marta", "Sanchez", null));
        pulsa(contenido(main), R.id.btn_registro_facebook);
        View v = contenido(main);
        assertEquals("Marta", texto(v, R.id.et_nombre_registro_ofertante));
        assertEquals("Sanchez", texto(v, R.id.et_apellido_registro_ofertante));
        assertEquals(usuario + "@correo.es", texto(v, R.id.et_email_registro_ofertante));
        rellena(v, usuario, "600777888", CLAVE, CLAVE);
        codigoPostal(v, "28001", "Madrid");
        guarda(v);
        // Saving both creates the account and publishes the pending task, without logging in.
        espera(() -> "La tarea ha sido publicada".equals(toast()));
        assertTrue(publicada(descripcion));
        assertFalse(Sesion.newInstance(main).isAutenticado());
    }

    @Test
    public void editaSuPerfilConLaContrasennaActual() throws Exception {
        String usuario = clienteNuevo();
        Sesion sesion = entrar(usuario);
        MainActivity main = abrirMain();
        pulsaGrupo(main, 6);
        View v = contenido(main);
        // The form fills itself from the account: the username and the city looked up from the
        // stored postal code.
        espera(() -> usuario.equals(texto(v, R.id.et_usuario_registro_ofertante))
                && "Madrid".equals(texto(v, R.id.btn_ciudad_registro_ofertante)));
        assertEquals("Clara", texto(v, R.id.et_nombre_registro_ofertante));
        assertEquals("28001", texto(v, R.id.et_cp_registro_ofertante));
        esperaCargas(main); // the form looks the postal code up twice on opening

        escribe(v, R.id.et_nombre_registro_ofertante, "Carolina");
        codigoPostal(v, "28100", "Alcobendas");
        // The current password has to be given for any change to be saved.
        escribe(v, R.id.et_password_actual_registro_ofertante, CLAVE);
        escribe(v, R.id.et_password_nuevo_registro_ofertante, "nueva123");
        escribe(v, R.id.et_password_nuevo_repita_registro_ofertante, "nueva123");
        guarda(v);
        espera(() -> "Datos actualizados".equals(toast()));
        // A successful edit returns to the role menu.
        assertTrue(actual(main) instanceof MenuRolFragment);

        JsonObject datos = api("usuarios/get", "token", sesion.getTokenAuth());
        assertEquals("Carolina", datos.get("nombre").getAsString());
        // The new postal code changed the stored city to Alcobendas.
        assertEquals("Alcobendas", datos.getAsJsonObject("ciudad").get("nombre").getAsString());
        assertTrue(entra(usuario, "nueva123"));
        // The session keeps the new password: a restore login with it succeeds.
        assertEquals(0, api("usuarios/login", "identity", usuario, "credential", sesion.getPassword()).get("error").getAsInt());
    }

    @Test
    public void elAltaRevisaCadaCampoYElCodigoPostal() throws Exception {
        MainActivity main = abrirMain();
        pulsaGrupo(main, 3);
        pulsa(contenido(main), R.id.btn_registro_manual);
        View v = contenido(main);
        pulsa(v, R.id.btn_guarda_registro_ofertante);
        assertEquals(main.getString(R.string.mensaje_acepta_termino), toast());

        guarda(v);
        // Empty-form messages differ from the worker form: e-mail and telephone are checked, and
        // the password size is reported in this same toast.
        assertEquals(lineas(main, R.string.mensaje_form_nombre, R.string.mensaje_form_apellido, R.string.mensaje_form_email,
                R.string.mensaje_form_telefono, R.string.mensaje_form_usuario_size_min,
                R.string.mensaje_form_ciudad_codigo_postal, R.string.mensaje_size_password), toast());

        pulsa(v, R.id.btn_buscar_ciudad_registro_ofertante);
        assertEquals(main.getString(R.string.mensaje_form_cp), toast());
        escribe(v, R.id.et_cp_registro_ofertante, "99999");
        espera(() -> main.getString(R.string.mensaje_sin_resultado).equals(toast()));

        escribe(v, R.id.et_nombre_registro_ofertante, "Ana");
        escribe(v, R.id.et_apellido_registro_ofertante, " Gil ");
        escribe(v, R.id.et_email_registro_ofertante, "ana@correo.es");
        // The phone "600" passes, the username "ana12" is still too short, and a repeat of " "
        // counts as missing.
        rellena(v, "ana12", "600", "abc123", " ");
        guarda(v);
        assertEquals(lineas(main, R.string.mensaje_form_nombre_size_min, R.string.mensaje_form_apellido_size_min,
                R.string.mensaje_form_usuario_size_min, R.string.mensaje_form_ciudad_codigo_postal,
                R.string.mensaje_form_repita_password), toast());

        String ocupado = clienteNuevo();
        escribe(v, R.id.et_nombre_registro_ofertante, "Anabel");
        escribe(v, R.id.et_apellido_registro_ofertante, "Gil Ruiz");
        escribe(v, R.id.et_email_registro_ofertante, unico("anabel") + "@correo.es");
        // The repeat has a trailing space. It is not trimmed, so "abc123 " is reported as
        // different from "abc123".
        rellena(v, ocupado, "600111000", "abc123", "abc123 ");
        codigoPostal(v, "28045", "Madrid");
        guarda(v);
        assertEquals(lineas(main, R.string.mensaje_password_dif), toast());

        escribe(v, R.id.et_repita_registro_ofertante, "abc123");
        guarda(v);
        // The server's rejection is shown as its own line, and the form stays open.
        espera(() -> "El usuario ya existe\n".equals(toast()));
        assertTrue(actual(main) instanceof RegistroUsuarioFragment);
        // After the rejection another postal code is looked up as before.
        codigoPostal(v, "28100", "Alcobendas");
    }

    @Test
    public void salirConLaRespuestaPendienteNoRompeLaApp() throws Exception {
        MainActivity main = abrirMain();
        pulsaGrupo(main, 3);
        pulsa(contenido(main), R.id.btn_registro_manual);
        escribe(contenido(main), R.id.et_cp_registro_ofertante, "99999");
        // The 99999 lookup answers after the form has gone.
        main.onBackPressed(); // the lookup finds nothing after the form has gone
        sinLlamadas();

        pulsa(contenido(main), R.id.btn_registro_manual);
        View v = contenido(main);
        String usuario = unico("sergio");
        escribe(v, R.id.et_nombre_registro_ofertante, "Sergio");
        escribe(v, R.id.et_apellido_registro_ofertante, "Blanco");
        escribe(v, R.id.et_email_registro_ofertante, usuario + "@correo.es");
        rellena(v, usuario, "600999000", CLAVE, CLAVE);
        codigoPostal(v, "28013", "Madrid");
        ((CheckBox) v.findViewById(R.id.check_acepto_termino)).setChecked(true);
        // Saves a valid form and leaves before the answer comes.
        pulsaYSal(main, v.findViewById(R.id.btn_guarda_registro_ofertante));

        entrar(clienteNuevo());
        MainActivity perfil = abrirMain();
        esperaCargas(perfil);
        // The edit screen is requested and then left with back in the same step.
        perfil.onModificarUsuario();
        perfil.onBackPressed(); // runs the pending transaction (the profile is asked for), then leaves
        sinLlamadas();
        pulsaGrupo(perfil, 6);
        View p = contenido(perfil);
        // Once the city shows, the form's opening lookups have answered, and the check below
        // confirms nothing is still running.
        espera(() -> "Madrid".equals(texto(p, R.id.btn_ciudad_registro_ofertante)));
        sinLlamadas();
        // The current password is the only field set, then the screen is left with the save
        // pending.
        escribe(p, R.id.et_password_actual_registro_ofertante, CLAVE);
        ((CheckBox) p.findViewById(R.id.check_acepto_termino)).setChecked(true);
        pulsaYSal(perfil, p.findViewById(R.id.btn_guarda_registro_ofertante));
    }

    @Test
    public void laEdicionPideLaContrasennaActualYRevisaLaNueva() throws Exception {
        entrar(clienteNuevo());
        String otro = clienteNuevo();
        MainActivity main = abrirMain();
        pulsaGrupo(main, 6);
        View v = contenido(main);
        espera(() -> "Madrid".equals(texto(v, R.id.btn_ciudad_registro_ofertante)));
        esperaCargas(main);

        guarda(v);
        // In edit mode, an empty current password is the only line reported.
        assertEquals(lineas(main, R.string.mensaje_form_password_actual), toast());

        escribe(v, R.id.et_password_actual_registro_ofertante, CLAVE);
        escribe(v, R.id.et_password_nuevo_registro_ofertante, "abc");
        guarda(v);
        // A new password of three characters reports both its size and the empty repeat.
        assertEquals(lineas(main, R.string.mensaje_size_password, R.string.mensaje_form_repita_password), toast());

        escribe(v, R.id.et_password_nuevo_registro_ofertante, "abcdef");
        escribe(v, R.id.et_password_nuevo_repita_registro_ofertante, "abcdeg");
        guarda(v);
        assertEquals(lineas(main, R.string.mensaje_password_dif), toast());

        // Clearing the new password means none is changed. The save then fails only on the e-mail,
        // which the other client already holds.
        escribe(v, R.id.et_password_nuevo_registro_ofertante, "");
        escribe(v, R.id.et_email_registro_ofertante, otro + "@correo.es");
        guarda(v);
        espera(() -> "El e-mail ya está registrado".equals(toast()));
        assertTrue(actual(main) instanceof RegistroUsuarioFragment);
    }

    static String lineas(MainActivity main, int... ids) {
        // Each message ends in '\n', including the last. For ids A and B, the result is "A\nB\n",
        // matching the form's toasts.
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(main.getString(id)).append('\n');
        return s.toString();
    }
}
