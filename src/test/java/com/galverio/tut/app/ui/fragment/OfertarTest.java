/*
 * Tests the offer flow on a task reached from the search: the logged-in worker's offer pager, the
 * guest offer form, form validation, the report tab and lifecycle edge cases. abreTarea drives the
 * menu search down to the task, and pestana waits for a given tab inside the pager. unicaOferta
 * reads the server's only offer for a worker, which shows what the form actually sent. Task
 * descriptions go through unico, so the search list has one row for each test's task.
 */
package com.galverio.tut.app.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.helpers.Cryptor;
import com.google.gson.JsonObject;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A task opened from the search, the offer form (guest and logged in) and the report tab. */
public class OfertarTest extends TrabajoTest {

    /** Opens the task search from the menu, searches everything and taps the task. */
    static Fragment abreTarea(MainActivity main, String descripcion) {
        // Group 2 of the menu opens the task search. Tapping btnBuscar with the filters untouched
        // lists every task.
        pulsaGrupo(main, 2);
        View buscador = actual(main).getView();
        pulsa(buscador, R.id.btnBuscar);
        ListView lista = (ListView) buscador.findViewById(R.id.list_result_search);
        // The results arrive asynchronously, so this waits for the row with the description to
        // appear before clicking it by its position.
        espera(() -> fila(lista, descripcion) >= 0);
        // Passes no row view and an id of 0. The click handler only gets the position.
        lista.performItemClick(null, fila(lista, descripcion), 0);
        return actual(main);
    }

    /** Tab fragment of the offer pager, once the pager has built it. */
    static <T extends Fragment> T pestana(OfertaPagerFragment pager, Class<T> tipo) {
        // The child fragment list can be null or lack the tab until the pager has built its pages.
        // Checking both avoids a NullPointerException and a missing match.
        espera(() -> pager.getChildFragmentManager().getFragments() != null
                && pager.getChildFragmentManager().getFragments().stream().anyMatch(tipo::isInstance));
        return tipo.cast(pager.getChildFragmentManager().getFragments().stream().filter(tipo::isInstance).findFirst().get());
    }

    /**
     * The offers come keyed under data. The test asserts exactly one entry, so the value returned
     * is the offer the test just sent.
     */
    static JsonObject unicaOferta(String tokenObrero) throws Exception {
        JsonObject data = api("ofertas", "token", tokenObrero).getAsJsonObject("data");
        assertEquals(1, data.size());
        return data.entrySet().iterator().next().getValue().getAsJsonObject();
    }

    @Test
    public void elRealizadorOfertaConUnaImagenAdjunta() throws Exception {
        String descripcion = unico("Cambiar el grifo ");
        String ref = tarea(entrar(clienteNuevo()).getTokenAuth(), descripcion).get("ref").getAsString();
        String tokenObrero = entrar(realizadorNuevo("1, ")).getTokenAuth();
        MainActivity main = abrirMain();

        OfertaPagerFragment pager = (OfertaPagerFragment) abreTarea(main, descripcion);
        assertEquals("Referencia: " + ref, ((TextView) pager.getView().findViewById(R.id.referencia_tarea)).getText().toString());
        View form = pestana(pager, OfertaFormFragment.class).getView();
        escribe(form, R.id.input_monto_ofertar, "95");
        escribe(form, R.id.input_observacion_ofertar, "Lo cambio mañana por la tarde");
        pulsa(form, R.id.btn_adjuntar_ofertar);
        // eligeImagen returns the picked file, whose name must appear as the attachment title.
        File foto = eligeImagen(main);
        assertEquals(foto.getName(), ((TextView) form.findViewById(R.id.txt_title_document_ofertar)).getText().toString());
        pulsa(form, R.id.btn_enviar_propuesta);

        // The toast comes after the server replies, so the test waits for it before reading the
        // offer back.
        espera(() -> "Su oferta ha sido enviada".equals(toast()));
        JsonObject oferta = unicaOferta(tokenObrero);
        assertEquals("95", oferta.get("precio").getAsString());
        assertEquals("Lo cambio mañana por la tarde", oferta.get("observaciones").getAsString());
        assertEquals(ref, oferta.getAsJsonObject("tarea").get("referencia").getAsString());
        // The stored attachment must hold the same bytes as the picked image.
        assertArrayEquals(PNG, descarga(oferta.get("adjunto").getAsString()));
    }

    @Test
    public void elInvitadoOfertaEIniciaSesionYLaOfertaSeEnvia() throws Exception {
        String descripcion = unico("Montar un armario ");
        tarea(entrar(clienteNuevo()).getTokenAuth(), descripcion);
        // Marks the session as not authenticated after the client created the task, so the app
        // opens the task as a guest.
        com.galverio.tut.app.utils.helpers.Sesion.newInstance(null).setAutenticado(false);
        String obrero = realizadorNuevo("1, ");
        MainActivity main = abrirMain();

        // A guest gets a plain OfertaFragment with the form in its own view, not the tabbed pager.
        OfertaFragment ficha = (OfertaFragment) abreTarea(main, descripcion);
        View form = ficha.getView();
        escribe(form, R.id.input_monto_ofertar, "80");
        escribe(form, R.id.input_observacion_ofertar, "Tengo herramienta propia");
        pulsa(form, R.id.btn_adjuntar_ofertar);
        eligeImagen(main);
        pulsa(form, R.id.btn_enviar_propuesta);
        // Sending as a guest leads to a screen with a login button. Logging in from there sends
        // the pending offer.
        pulsa(actual(main).getView(), R.id.btn_login);
        View login = actual(main).getView();
        escribe(login, R.id.txt_user_login, obrero);
        escribe(login, R.id.txt_password_login, CLAVE);
        pulsa(login, R.id.btn_iniciar_sesion);

        espera(() -> "Su oferta ha sido enviada".equals(toast()));
        // The test kept no token for this user, so it logs in over the API to read the offer back.
        String token = api("usuarios/login", "identity", obrero, "credential", Cryptor.encryp(CLAVE))
                .getAsJsonObject("result").get("token").getAsString();
        JsonObject oferta = unicaOferta(token);
        assertEquals("80", oferta.get("precio").getAsString());
        assertEquals(descripcion, oferta.getAsJsonObject("tarea").get("descripcion").getAsString());
        assertArrayEquals(PNG, descarga(oferta.get("adjunto").getAsString()));
        assertTrue(actual(main) instanceof MenuRolFragment);
    }

    @Test
    public void elFormularioDeOfertaCompruebaImporteObservacionYAdjunto() throws Exception {
        String descripcion = unico("Revisar la caldera ");
        tarea(entrar(clienteNuevo()).getTokenAuth(), descripcion);
        String tokenObrero = entrar(realizadorNuevo("1, ")).getTokenAuth();
        MainActivity main = abrirMain();
        OfertaPagerFragment pager = (OfertaPagerFragment) abreTarea(main, descripcion);
        View form = pestana(pager, OfertaFormFragment.class).getView();
        TextView adjunto = (TextView) form.findViewById(R.id.txt_title_document_ofertar);

        pulsa(form, R.id.btn_enviar_propuesta);
        // Every missing field is reported in one toast, each message ending in " \n".
        assertEquals("El monto es obligatorio. \nLa observación es obligatoria. \n", toast());
        escribe(form, R.id.input_monto_ofertar, "60");
        pulsa(form, R.id.btn_enviar_propuesta);
        assertEquals("La observación es obligatoria. \n", toast());

        pulsa(form, R.id.btn_adjuntar_ofertar);
        assertEquals(eligeImagen(main).getName(), adjunto.getText().toString());
        pulsa(form, R.id.btn_adjuntar_ofertar);
        // A file with an unknown extension is dropped and the attachment title is cleared.
        eligeArchivo(main, "notas.qqq", new byte[10]);
        assertEquals("", adjunto.getText().toString());
        pulsa(form, R.id.btn_adjuntar_ofertar);
        // 2_097_153 bytes is 2 × 1024 × 1024 + 1, one byte over the 2 MB limit.
        eligeArchivo(main, "enorme.png", new byte[2_097_153]);
        assertEquals("El archivo supera el tamaño máximo de 2 MB", toast());
        assertEquals("", adjunto.getText().toString());

        escribe(form, R.id.input_monto_ofertar, "sesenta");
        escribe(form, R.id.input_observacion_ofertar, "Revisión completa");
        pulsa(form, R.id.btn_enviar_propuesta);
        // The non-numeric amount is only reported after a wait, and the screen stays on the pager
        // with no offer stored.
        espera(() -> "El monto debe ser un número".equals(toast()));
        assertTrue(actual(main) instanceof OfertaPagerFragment);
        assertEquals(0, api("ofertas", "token", tokenObrero).getAsJsonObject("data").size());
    }

    @Test
    public void salirAntesDeLaRespuestaNoCierraLaApp() throws Exception {
        String descripcion = unico("Barnizar la puerta ");
        String id = tarea(entrar(clienteNuevo()).getTokenAuth(), descripcion).get("id").getAsString();
        entrar(realizadorNuevo("1, "));
        MainActivity main = abrirMain();
        // Opens the offer form by task id and leaves at once, while its request is still in
        // flight.
        main.onAbrirOfertaForm(Integer.parseInt(id));
        GestionPropuestasTest.sale(main);

        View denuncia = pestana((OfertaPagerFragment) abreTarea(main, descripcion), DenunciaContenidoFragment.class).getView();
        escribe(denuncia, R.id.et_denuncia_telefono, "600999888");
        escribe(denuncia, R.id.et_denuncia_detalle, "No es una tarea sino un anuncio de venta");
        // Clicks the view directly instead of through pulsa, then leaves before the report's reply
        // arrives.
        denuncia.findViewById(R.id.btn_denuncia_enviar).performClick();
        GestionPropuestasTest.sale(main);
        // Backing out of the pager returns to the search it came from.
        assertTrue(actual(main) instanceof ViewSearchFragment);
    }

    @Test
    public void unaTareaAceptadaSinOfertaSeMuestraSinFormulario() throws Exception {
        // The guest pass runs first because entrar keeps the session logged in for the rest of the
        // loop.
        for (boolean autenticado : new boolean[]{false, true}) {
            if (autenticado) entrar(realizadorNuevo("1, "));
            for (int estado = 1; estado <= 2; estado++) {
                // A local Tarea with only its status set stands for status 1, accepted, and 2,
                // another offer accepted, without any server data.
                Tarea tarea = new Tarea();
                tarea.setStatusTarea(estado);
                MainActivity main = abrirMain();
                main.onAbrirOfertaForm(tarea);
                View ficha = actual(main).getView();
                assertEquals(estado == 1 ? "Aceptada" : "El ofertante ha aceptado otra oferta",
                        GestionPropuestasTest.texto(ficha, R.id.txt_mensaje_estado_tarea));
                // A guest's form is the detail view itself. A logged-in worker's form is the
                // pager's form tab. Either way the send button must be hidden.
                View form = autenticado ? pestana((OfertaPagerFragment) actual(main), OfertaFormFragment.class).getView() : ficha;
                assertEquals(View.GONE, form.findViewById(R.id.btn_enviar_propuesta).getVisibility());
            }
        }
    }

    @Test
    public void elRealizadorDenunciaUnaTarea() throws Exception {
        String descripcion = unico("Vendo coche ");
        tarea(entrar(clienteNuevo()).getTokenAuth(), descripcion);
        String obrero = realizadorNuevo("1, ");
        entrar(obrero);
        MainActivity main = abrirMain();
        OfertaPagerFragment pager = (OfertaPagerFragment) abreTarea(main, descripcion);
        View denuncia = pestana(pager, DenunciaContenidoFragment.class).getView();
        // The report tab fills the email from the logged-in worker's account.
        assertEquals(obrero + "@correo.es", ((TextView) denuncia.findViewById(R.id.et_denuncia_email)).getText().toString());

        escribe(denuncia, R.id.et_denuncia_telefono, "600999888");
        escribe(denuncia, R.id.et_denuncia_detalle, "No es una tarea sino un anuncio de venta");
        pulsa(denuncia, R.id.btn_denuncia_enviar);

        espera(() -> "Su denuncia ha sido enviada".equals(toast()));
        // After a report is sent, the app returns to the role home.
        assertTrue(actual(main) instanceof MenuRolFragment);
    }

    @Test
    public void laDenunciaPideTelefonoYUnDetalleSuficiente() throws Exception {
        String descripcion = unico("Tarea dudosa ");
        tarea(entrar(clienteNuevo()).getTokenAuth(), descripcion);
        entrar(realizadorNuevo("1, "));
        MainActivity main = abrirMain();
        View denuncia = pestana((OfertaPagerFragment) abreTarea(main, descripcion), DenunciaContenidoFragment.class).getView();

        pulsa(denuncia, R.id.btn_denuncia_enviar);
        assertEquals("Debe facilitar un teléfono de contacto\nDebe describir el motivo de la denuncia", toast());
        escribe(denuncia, R.id.et_denuncia_telefono, "600999888");
        escribe(denuncia, R.id.et_denuncia_detalle, "Es falsa");
        pulsa(denuncia, R.id.btn_denuncia_enviar);
        // "Es falsa" has 8 characters, below the 20 the detail needs.
        assertEquals("El detalle debe tener al menos 20 caracteres", toast());
        assertTrue(actual(main) instanceof OfertaPagerFragment);
    }

    @Test
    public void unaPausaSinParadaNoDejaOtroReceptorDeDescargas() throws Exception {
        String descripcion = unico("Pintar la valla ");
        tarea(entrar(clienteNuevo()).getTokenAuth(), descripcion);
        // Runs both the guest detail and the logged-in pager, since each screen can register the
        // download-complete receiver.
        for (boolean autenticado : new boolean[]{false, true}) {
            if (autenticado) entrar(realizadorNuevo("1, "));
            else com.galverio.tut.app.utils.helpers.Sesion.newInstance(null).setAutenticado(false);
            ActivityController<MainActivity> control = Robolectric.buildActivity(MainActivity.class).setup();
            Fragment ficha = abreTarea(control.get(), descripcion);
            // Waits for the form tab, so the fragment that registers the receiver exists before
            // the lifecycle calls.
            if (autenticado) pestana((OfertaPagerFragment) ficha, OfertaFormFragment.class);
            // A pause, resume and second pause before stop must not leave an extra registration.
            // After stop, no receiver for ACTION_DOWNLOAD_COMPLETE may remain.
            control.pause().resume().pause().stop();
            assertEquals(0, shadowOf(RuntimeEnvironment.getApplication())
                    .getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
        }
    }
}
