/*
 * Exercises the client's published-tasks screen. Tasks and offers are created straight through the
 * API, with tokens that leave the stored session alone. The screen is then opened to check each
 * state tab, paging, row details and offer navigation, then editing with the attachment, then
 * deleting. Dates go out unpadded and are compared padded. pestanna and fila reach a tab's list
 * and a row whether or not it is on screen.
 */
package com.galverio.tut.app.ui.fragment;

import static com.galverio.tut.app.ui.fragment.PublicarTareaTest.raiz;
import static com.galverio.tut.app.ui.fragment.PublicarTareaTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.ui.adapter.PagerAnuncioPublicadoAdapter.StateAnuncioFragment;
import com.galverio.tut.app.utils.helpers.Cryptor;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The client's published tasks and editing or deleting one. */
public class AnunciosPublicadosTest extends AppTest {

    /** A date `dias` days from today as the app sends it (d/M/yyyy). */
    static String fecha(int dias) {
        return fecha(dias, "d/M/yyyy");
    }

    /** A date `dias` days from today as the server shows it (dd/MM/yyyy). */
    static String fechaDmy(int dias) {
        return fecha(dias, "dd/MM/yyyy");
    }

    /**
     * Adds dias (negative for the past) to today, rolling over month and year as Calendar does,
     * and formats with the US locale so digits stay ASCII.
     */
    static String fecha(int dias, String formato) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dias);
        return new SimpleDateFormat(formato, Locale.US).format(c.getTime());
    }

    /** A task of the client, published `desde` days from today and expiring `hasta` days from today. */
    static String tarea(String token, String descripcion, int desde, int hasta) throws Exception {
        // Returns the task's ref, which offers refer to, rather than its id.
        return api("tareas/create", "token", token, "descripcion", descripcion, "profesiones", "3", "codigoPostal", "28001",
                "ciudad", "1", "fechaPublicacion", fecha(desde), "fechaCaducidad", fecha(hasta), "precio", "90", "urgente", "0")
                .getAsJsonObject("result").get("ref").getAsString();
    }

    /** The list of the tab showing the given estado. */
    static ListView pestanna(MainActivity main, String estado) {
        // Scans the current screen's child fragments for the tab whose estado matches; if none
        // matches, the test fails naming the missing tab.
        for (Fragment f : actual(main).getChildFragmentManager().getFragments()) {
            if (f instanceof StateAnuncioFragment && estado.equals(((StateAnuncioFragment) f).estado)) {
                return (ListView) f.getView().findViewById(R.id.list_anuncio_publicado);
            }
        }
        throw new AssertionError("sin pestaña " + estado);
    }

    static View fila(ListView lista, int pos) {
        // A visible row is the child at its position minus the first visible position; getChildAt
        // gives null for a row scrolled off, and the adapter then builds a fresh view for it.
        View v = lista.getChildAt(pos - lista.getFirstVisiblePosition());
        return v != null ? v : lista.getAdapter().getView(pos, null, lista);
    }

    /** A token from the server without touching the stored session. */
    static String token(String usuario) throws Exception {
        return api("usuarios/login", "identity", usuario, "credential", Cryptor.encryp(CLAVE))
                .getAsJsonObject("result").get("token").getAsString();
    }

    static String ofrece(String realizador, String ref, String precio) throws Exception {
        // Logs in as the worker to get its own token and returns the new offer's id, which is what
        // ofertas/aceptar takes.
        return api("ofertas/create", "token", token(realizador), "referencia", ref, "precio", precio,
                "observaciones", "Puedo ir el lunes").getAsJsonObject("result").get("id").getAsString();
    }

    @Test
    public void muestraLasTareasPorEstadoYPagina() throws Exception {
        String cliente = clienteNuevo();
        String token = token(cliente);
        // Thirteen tasks in all: ten plain, one with an accepted offer, one expiring in two days
        // and one already expired.
        for (int i = 0; i < 10; i++) tarea(token, "Tarea " + i, 0, 10);
        String ref = tarea(token, "Con oferta aceptada", 0, 10);
        api("ofertas/aceptar", "token", token, "id", ofrece(realizadorNuevo("3, "), ref, "80"));
        tarea(token, "Caduca pronto", 0, 2);
        tarea(token, "Ya vencida", -10, -2);
        entrar(cliente);
        MainActivity main = abrirMain();
        pulsa(raiz(main), R.id.btn_menu_anuncio_publicado);
        assertTrue(actual(main) instanceof AnuncioPublicadoFragment);

        ListView enProceso = pestanna(main, "en_proceso");
        espera(() -> enProceso.getAdapter() != null);
        // The first page holds ten rows; selecting the last one loads the next page, bringing the
        // tab to 12, every task except the expired one.
        assertEquals(10, enProceso.getAdapter().getCount());
        enProceso.setSelection(9);
        espera(() -> enProceso.getAdapter().getCount() == 12);
        View primera = fila(enProceso, 0);
        // Rows run newest first, so the last two tasks created lead the list.
        assertEquals("Caduca pronto", texto(primera, R.id.txt_descripcion_tarea));
        assertEquals("Caducidad: " + fechaDmy(2), texto(primera, R.id.txt_caducidad_tarea));
        // A task with no offers shows no button to see them.
        assertEquals(View.GONE, primera.findViewById(R.id.btn_ver_ofertas).getVisibility());
        View conOferta = fila(enProceso, 1);
        assertEquals("Con oferta aceptada", texto(conOferta, R.id.txt_descripcion_tarea));
        assertEquals("Aceptada", texto(conOferta, R.id.txt_caducidad_tarea));
        assertEquals("OFERTAS RECIBIDAS: 1", texto(conOferta, R.id.txt_cant_ofertas));

        ListView finalizadas = pestanna(main, "finalizadas"), caducan = pestanna(main, "caducan");
        espera(() -> finalizadas.getAdapter() != null && caducan.getAdapter() != null);
        // The expired task appears only under finalizadas, and the one expiring soon is alone
        // under caducan.
        assertEquals("Ya vencida", ((Tarea) finalizadas.getAdapter().getItem(0)).getDescripcion());
        assertEquals(1, finalizadas.getAdapter().getCount());
        assertEquals("Caduca pronto", ((Tarea) caducan.getAdapter().getItem(0)).getDescripcion());
        assertEquals(1, caducan.getAdapter().getCount());

        pulsa(conOferta, R.id.btn_ver_ofertas);
        assertTrue(actual(main) instanceof OfertaRecibidaFragment);
        ListView ofertas = (ListView) raiz(main).findViewById(R.id.lista_oferta_recibida);
        assertEquals(ref, ((Tarea) ofertas.getAdapter().getItem(0)).getReferencia());
    }

    @Test
    public void editaYBorraUnaTarea() throws Exception {
        String cliente = clienteNuevo();
        File plano = PublicarTareaTest.fichero(RuntimeEnvironment.getApplication(), "plano.pdf", 500);
        // The task is created with a file attached, expiring today and marked urgent, so the edit
        // form has every field to restore.
        JsonObject creada = PublicarTareaTest.sube("tareas/create", "adjunto", plano, "token", token(cliente),
                "descripcion", "Reformar el baño", "profesiones", "1,3", "ciudad", "1", "fechaPublicacion", fecha(0),
                "fechaCaducidad", fecha(0), "precio", "90", "urgente", "1").getAsJsonObject("result");
        String id = creada.get("id").getAsString();
        // The attachment's server URL is read back to compare with the download request below.
        String adjunto = api("tareas/get", "token", token(cliente), "id", id).getAsJsonObject("result").get("adjunto").getAsString();
        entrar(cliente);
        MainActivity main = abrirMain();
        pulsa(raiz(main), R.id.btn_menu_anuncio_publicado);
        ListView lista = pestanna(main, "en_proceso");
        espera(() -> lista.getAdapter() != null);
        pulsa(fila(lista, 0), R.id.btn_editar_anuncio);
        assertTrue(actual(main) instanceof PublicarTareaFragment);

        View v = raiz(main);
        // The profession and city buttons fill after their own loads, so the test waits for them
        // before reading the other fields.
        espera(() -> "Fontanero, Pintor".equals(texto(v, R.id.btn_profesion_tarea)) && "Madrid".equals(texto(v, R.id.btn_ciudad_tarea)));
        assertEquals("Reformar el baño", texto(v, R.id.et_descripcion_tarea));
        assertEquals("28001", texto(v, R.id.et_codigo_postal_tarea));
        assertEquals("90", texto(v, R.id.et_monto_publicar));
        assertTrue(((RadioButton) v.findViewById(R.id.radio_prioridad_urgente)).isChecked());
        assertEquals(main.getString(R.string.modificar_anuncio), texto(v, R.id.btn_publicar_tarea));
        pulsa(v, R.id.btn_ver_adjunto);
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // Viewing the attachment must enqueue exactly one download, for that URL.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(adjunto, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

        // The task expires today: the form wants tomorrow at least.
        pulsa(v, R.id.btn_publicar_tarea);
        assertEquals("La fecha debe ser mayor o igual a la actual", toast());
        PublicarTareaTest.eligeFecha(main, 5);
        escribe(v, R.id.et_descripcion_tarea, "Reformar el baño y la cocina");
        // Removing the attachment before saving must clear it on the server too, which is checked
        // below as an empty adjunto.
        pulsa(v, R.id.eliminar_adjunto);
        pulsa(v, R.id.btn_publicar_tarea);
        espera(() -> main.getString(R.string.mensaje_tarea_modificada).equals(toast()));
        assertTrue(actual(main) instanceof AnuncioPublicadoFragment);
        JsonObject t = api("tareas/get", "token", token(cliente), "id", id).getAsJsonObject("result");
        assertEquals("Reformar el baño y la cocina", t.get("descripcion").getAsString());
        assertEquals(fechaDmy(5), t.get("fechaCaducidad").getAsString());
        // Professions were not touched in the form, so they must come back unchanged.
        assertEquals("[\"Fontanero\",\"Pintor\"]", t.get("profesiones").toString());
        assertEquals("", t.get("adjunto").getAsString());

        ListView otra = pestanna(main, "en_proceso");
        espera(() -> otra.getAdapter() != null);
        pulsa(fila(otra, 0), R.id.btn_editar_anuncio);
        // Waits for the form's loads before the delete button is tapped.
        esperaCargas(main);
        pulsa(raiz(main), R.id.btn_eliminar_tarea);
        espera(() -> "Tarea eliminada".equals(toast()));
        assertTrue(actual(main) instanceof AnuncioPublicadoFragment);
        // Once the task is deleted, fetching it returns an error field instead of a result.
        assertEquals(1, api("tareas/get", "token", token(cliente), "id", id).get("error").getAsInt());
    }
}
