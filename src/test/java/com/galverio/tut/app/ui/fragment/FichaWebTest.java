/*
 * Drives the realizador profile form under Robolectric against a live server and checks both the
 * screen and what the server saves. abreFicha opens the form from the drawer and waits until the
 * server data fills it, because the tests check loaded values. Each test then edits fields, taps
 * save and checks the toast, the screen left on and, where it matters, the profile read back
 * through usuarios/get. Each test registers its own worker, so no two tests share profile data.
 */
package com.galverio.tut.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.helpers.Cryptor;
import com.google.gson.JsonObject;

import org.junit.Test;

/** A realizador edits his web profile (menu Realizador / Mi ficha web). */
public class FichaWebTest extends TrabajoTest {

    /** Opens the profile form and waits until the server data has filled it and every load it started is over. */
    static View abreFicha(MainActivity main, String obrero) {
        // Drawer group 5, child 2 is the profile entry; the cast on the next line fails if a
        // different fragment opened.
        pulsaHijo(main, 5, 2);
        View ficha = ((RegistroRealizadorFragment) actual(main)).getView();
        // Ready only when the name, the city and both professions all show. The expected values
        // follow from how the worker is registered: 'Reformas ' plus the user, Madrid, and
        // profession ids 1 and 2.
        espera(() -> ("Reformas " + obrero).equals(texto(ficha, R.id.et_nombre_comercial_registro_realizador))
                && "Madrid".equals(texto(ficha, R.id.btn_ciudad_registro))
                && "Fontanero, Electricista".equals(texto(ficha, R.id.btn_profesion_registro)));
        esperaCargas(main); // the form looks the postal code up twice; a late answer would undo a new one
        return ficha;
    }

    /**
     * Also reads button labels, because the city and profession pickers show their choice as the
     * button text.
     */
    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void elRealizadorCambiaSuFichaWeb() throws Exception {
        // "1, 2, " is the profession id list the server takes; it gives Fontanero and
        // Electricista, as abreFicha expects.
        String obrero = realizadorNuevo("1, 2, ");
        String token = entrar(obrero).getTokenAuth();
        MainActivity main = abrirMain();
        View ficha = abreFicha(main, obrero);
        // The basic account block stays hidden on this screen, so the test only touches the
        // business fields.
        assertEquals(View.GONE, ficha.findViewById(R.id.content_datos_basicos).getVisibility());
        assertEquals("600333444", texto(ficha, R.id.et_telefono_registro_realizador));
        assertEquals("http://www.service.example/", texto(ficha, R.id.et_web_registro_realizador));

        escribe(ficha, R.id.et_nombre_comercial_registro_realizador, "Fontanería Pedro");
        escribe(ficha, R.id.et_experiencia_registro_realizador, "15 años en obra nueva");
        // A Barcelona postal code makes the form look the town up; the wait holds until the city
        // button switches from Madrid.
        escribe(ficha, R.id.et_cp_registro_realizador, "08001");
        espera(() -> "Barcelona".equals(texto(ficha, R.id.btn_ciudad_registro)));
        pulsa(ficha, R.id.btn_profesion_registro);
        // Marking Pintor adds a third profession after the two already chosen, so the label lists
        // all three in that order.
        marcaEnDialogo(main, "Pintor");
        assertEquals("Fontanero, Electricista, Pintor", texto(ficha, R.id.btn_profesion_registro));
        ((CheckBox) ficha.findViewById(R.id.check_acepto_termino)).setChecked(true);
        // The terms box must be ticked first, or saving stops with a toast, as the second test
        // checks.
        pulsa(ficha, R.id.btn_guarda_registro_realizador);

        // A good save shows this toast and returns to the role menu.
        espera(() -> "Ficha actualizada".equals(toast()));
        assertTrue(actual(main) instanceof MenuRolFragment);
        // Reads the profile from the server, so the checks do not rest on what the screen shows.
        JsonObject yo = api("usuarios/get", "token", token);
        assertEquals("Barcelona", yo.getAsJsonObject("ciudad").get("nombre").getAsString());
        JsonObject datos = yo.getAsJsonObject("datos_realizador");
        assertEquals("Fontanería Pedro", datos.get("nombreComercial").getAsString());
        assertEquals("15 años en obra nueva", datos.get("experiencia").getAsString());
        // The web field was never edited, so it must come back from the save unchanged.
        assertEquals("http://www.service.example/", datos.get("web").getAsString());
        // Three professions: the two registered plus Pintor.
        assertEquals(3, datos.getAsJsonArray("profesiones").size());
    }

    @Test
    public void laFichaWebCompruebaTerminosYCamposObligatorios() throws Exception {
        String obrero = realizadorNuevo("1, 2, ");
        entrar(obrero);
        MainActivity main = abrirMain();
        View ficha = abreFicha(main, obrero);

        // The first save fails only on the terms box, so the toast holds that single message.
        pulsa(ficha, R.id.btn_guarda_registro_realizador);
        assertEquals("Debe aceptar los términos y condiciones", toast());
        ((CheckBox) ficha.findViewById(R.id.check_acepto_termino)).setChecked(true);
        // ' Pepe ' is 6 characters with its spaces but draws the 6-character minimum message, so
        // the name is trimmed to 'Pepe' (4) before it is measured.
        escribe(ficha, R.id.et_nombre_comercial_registro_realizador, " Pepe ");
        // A single space counts as empty for each of these fields.
        for (int id : new int[]{R.id.et_cp_registro_realizador, R.id.et_km_registro_realizador,
                R.id.et_telefono_registro_realizador, R.id.et_email_registro_realizador, R.id.et_experiencia_registro_realizador}) {
            escribe(ficha, id, " ");
        }
        pulsa(ficha, R.id.btn_profesion_registro);
        // Unmarking both registered professions leaves none, and the label falls back to the
        // placeholder.
        marcaEnDialogo(main, "Fontanero", "Electricista");
        assertEquals("Seleccione…", texto(ficha, R.id.btn_profesion_registro));
        pulsa(ficha, R.id.btn_guarda_registro_realizador);
        // All errors come in one toast, each ending in a newline, in the order the form checks
        // them.
        assertEquals("El nombre comercial debe tener al menos 6 caracteres\nDebe seleccionar al menos una profesión\nDebe indicar el código postal y la población\n"
                + "El radio de acción (km) es obligatorio\nEl teléfono es obligatorio\nEl email es obligatorio\n"
                + "La experiencia es obligatoria\n", toast());
        // An empty name draws a different message than a short one, and it still comes first.
        escribe(ficha, R.id.et_nombre_comercial_registro_realizador, "");
        pulsa(ficha, R.id.btn_guarda_registro_realizador);
        assertTrue(toast().startsWith("El nombre comercial es obligatorio\n"));
        // With errors the form stays open.
        assertTrue(actual(main) instanceof RegistroRealizadorFragment);
    }

    @Test
    public void laFichaMuestraYConservaSuPoblacionAunqueNoSeaLaPrimeraDelCodigoPostal() throws Exception {
        // The worker is created through the API rather than realizadorNuevo, so the postal code
        // and city id can be chosen.
        String obrero = unico("obrero");
        api("usuarios/create-proveedor", "usuario", obrero, "password", Cryptor.encryp(CLAVE), "email", obrero + "@correo.es",
                "nombre", "Pedro", "apellidos", "Lopez", "nombreComercial", "Reformas " + obrero, "codigoPostal", "46120",
                "ciudad", "15", "telefono", "600333444", "radioAccion", "20", "experiencia", "10 años", "web", "", "profesiones", "1, ");
        entrar(obrero);
        MainActivity main = abrirMain();
        // Same entry as abreFicha but without its wait, since abreFicha expects Madrid and
        // Fontanero.
        pulsaHijo(main, 5, 2);
        View ficha = actual(main).getView();
        espera(() -> ("Reformas " + obrero).equals(texto(ficha, R.id.et_nombre_comercial_registro_realizador)));
        // Lets the postal code lookups finish, so a late answer cannot replace the town after the
        // check.
        esperaCargas(main);
        assertEquals("Port Saplaya", texto(ficha, R.id.btn_ciudad_registro));
        // Opening the town picker and closing it with done, without choosing anything, must leave
        // the saved town in place.
        pulsa(ficha, R.id.btn_ciudad_registro);
        pulsa(LoginUsuarioFragmentTest.dialogo(main, "fragment_edit_name").getView(), R.id.btn_dialog_search_done);
        assertEquals("Port Saplaya", texto(ficha, R.id.btn_ciudad_registro));
    }
}
