/*
 * Tests the client's received-offers screen, which lists each task with its offers and leads to
 * the provider sheet and the offer detail. The helpers open the list from the home, wait for its
 * adapter and pick the view of an offer inside a task row. The tests check the rows and their
 * order, accepting, rejecting and replying, paging with one request per page, and leaving while a
 * request is in flight. Task and offer data come from AnunciosPublicadosTest's helpers, and
 * dialogs and roots come from PublicarTareaTest's.
 */
package com.galverio.tut.app.ui.fragment;

import static com.galverio.tut.app.ui.fragment.AnunciosPublicadosTest.fila;
import static com.galverio.tut.app.ui.fragment.AnunciosPublicadosTest.ofrece;
import static com.galverio.tut.app.ui.fragment.AnunciosPublicadosTest.tarea;
import static com.galverio.tut.app.ui.fragment.AnunciosPublicadosTest.token;
import static com.galverio.tut.app.ui.fragment.PublicarTareaTest.dialogo;
import static com.galverio.tut.app.ui.fragment.PublicarTareaTest.raiz;
import static com.galverio.tut.app.ui.fragment.PublicarTareaTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.adapter.ListAvisosAdapter;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Offers received on the client's tasks and deciding on one. */
public class OfertasRecibidasTest extends AppTest {

    /** The received offers screen, opened from the client's home, with its list loaded. */
    static ListView ofertasRecibidas(MainActivity main) {
        // Taps the home's received-offers button, then waits through lista for the screen to load.
        pulsa(raiz(main), R.id.btn_menu_propuesta_recibida);
        return lista(main);
    }

    /** The list of the received offers screen shown, once loaded. */
    static ListView lista(MainActivity main) {
        assertTrue(actual(main) instanceof OfertaRecibidaFragment);
        ListView lista = (ListView) raiz(main).findViewById(R.id.lista_oferta_recibida);
        // The adapter is set only once the first page arrives, so its presence means the list is
        // loaded.
        espera(() -> lista.getAdapter() != null);
        return lista;
    }

    /** The i-th offer shown under the given task row. */
    static View oferta(ListView lista, int tarea, int i) {
        // The offers of a task are child views of content_oferta_tarea in that task's row, in the
        // order shown.
        return ((ViewGroup) fila(lista, tarea).findViewById(R.id.content_oferta_tarea)).getChildAt(i);
    }

    /** Shows what is pending and leaves the screen while its request is in flight. */
    static void sale(MainActivity main) {
        // Runs pending fragment transactions so the screen is on display and has started its
        // request before the back press. Then sinLlamadas, which the paging test uses to let
        // pending calls finish, runs with the screen already gone.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        sinLlamadas();
    }

    @Test
    public void muestraLasOfertasDeCadaTarea() throws Exception {
        String cliente = clienteNuevo(), uno = realizadorNuevo("3, "), dos = realizadorNuevo("3, ");
        String token = token(cliente);
        String pintar = tarea(token, "Pintar el pasillo", 0, 10);
        tarea(token, "Sin ofertas todavía", 0, 10);
        String tapar = tarea(token, "Tapar una grieta", 0, 10);
        ofrece(uno, pintar, "80");
        ofrece(dos, pintar, "95");
        // Accepting an offer on tapar gives its row the Aceptada state. The task with no offers
        // must not get a row, hence the count of 2.
        api("ofertas/aceptar", "token", token, "id", ofrece(dos, tapar, "40"));
        entrar(cliente);
        MainActivity main = abrirMain();
        ListView lista = ofertasRecibidas(main);

        assertEquals(2, lista.getAdapter().getCount());
        // The newest task comes first, so tapar precedes pintar. Under pintar the offers keep
        // their creation order, 80 then 95.
        assertEquals("Ref. " + tapar + " / Tapar una grieta", texto(fila(lista, 0), R.id.descripcion_tarea_oferta));
        assertEquals("Aceptada", texto(oferta(lista, 0, 0), R.id.txt_estado_oferta));
        assertEquals("Ref. " + pintar + " / Pintar el pasillo", texto(fila(lista, 1), R.id.descripcion_tarea_oferta));
        View primera = oferta(lista, 1, 0), segunda = oferta(lista, 1, 1);
        assertEquals("80€", texto(primera, R.id.txt_monto_oferta));
        assertEquals("Reformas " + uno, texto(primera, R.id.txt_proveedor_oferta));
        assertEquals(AnunciosPublicadosTest.fechaDmy(0), texto(primera, R.id.txt_fecha_oferta));
        assertEquals("95€", texto(segunda, R.id.txt_monto_oferta));
        assertEquals("Reformas " + dos, texto(segunda, R.id.txt_proveedor_oferta));

        pulsa(segunda, R.id.btn_ver_ficha);
        assertTrue(actual(main) instanceof FichaProveedorFragment);
        espera(() -> ("Reformas " + dos).equals(texto(raiz(main), R.id.ficha_proveedor_nombre)));
        // The list is looked up again after coming back, because the screen is rebuilt.
        main.onBackPressed();
        pulsa(oferta(lista(main), 1, 0), R.id.btn_ver_propuesta);
        assertTrue(actual(main) instanceof OfertaDetalleFragmentUno);
    }

    @Test
    public void aceptaRechazaYRespondeUnaOferta() throws Exception {
        String cliente = clienteNuevo(), uno = realizadorNuevo("3, "), dos = realizadorNuevo("3, ");
        String token = token(cliente);
        String ref = tarea(token, "Cambiar la bañera", 0, 10);
        String id = ofrece(uno, ref, "80");
        String otra = ofrece(dos, ref, "120");
        entrar(cliente);
        MainActivity main = abrirMain();
        pulsa(oferta(ofertasRecibidas(main), 0, 0), R.id.btn_ver_propuesta);
        View v = raiz(main);
        assertEquals("Reformas " + uno, texto(v, R.id.txt_oferta_nombre_proveedor));
        assertEquals("80€", texto(v, R.id.txt_oferta_precio));
        assertEquals("Puedo ir el lunes", texto(v, R.id.txt_oferta_comentario_proveedor));
        assertEquals("Referencia: " + ref, texto(v, R.id.referencia_tarea));

        // Opens the reply dialog, tagged dialogMensaje. Idling the main looper lets the
        // AlertDialog be shown, so its positive button exists.
        pulsa(v, R.id.btn_responder_oferta);
        Dialog d = dialogo(main, "dialogMensaje").getDialog();
        shadowOf(Looper.getMainLooper()).idle();
        View enviar = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
        enviar.performClick();
        assertEquals("El asunto es obligatorio\nEl cuerpo del mensaje es obligatorio", toast());
        // The fields live in the dialog's window, so escribe is given the dialog's root view, not
        // the screen's.
        escribe(d.findViewById(R.id.et_asunto_mensaje).getRootView(), R.id.et_asunto_mensaje, "Sobre la bañera");
        enviar.performClick();
        assertEquals("El cuerpo del mensaje es obligatorio", toast());
        escribe(d.findViewById(R.id.txt_cuerpo_mensaje).getRootView(), R.id.txt_cuerpo_mensaje, "¿Puede venir el martes?");
        enviar.performClick();
        espera(() -> "Mensaje enviado".equals(toast()));
        // The reply must reach the provider's inbox with the same subject and body.
        JsonObject bandeja = api("mensajes", "token", token(uno)).getAsJsonObject("data");
        JsonObject m = bandeja.entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("Sobre la bañera", m.get("asunto").getAsString());
        assertEquals("¿Puede venir el martes?", m.get("cuerpo").getAsString());

        pulsa(v, R.id.btn_aceptar_oferta);
        espera(() -> "Oferta aceptada".equals(toast()));
        assertEquals("aceptada", api("ofertas/get", "token", token, "id", id).getAsJsonObject("result").get("estado").getAsString());

        // The second offer is the one for 120, rejected from its own detail screen.
        pulsa(oferta(lista(main), 0, 1), R.id.btn_ver_propuesta);
        pulsa(raiz(main), R.id.btn_rechazar_oferta);
        espera(() -> "Oferta rechazada".equals(toast()));
        assertEquals("rechazada", api("ofertas/get", "token", token, "id", otra).getAsJsonObject("result").get("estado").getAsString());

        // The accepted offer can no longer be accepted or rejected.
        pulsa(oferta(lista(main), 0, 0), R.id.btn_ver_propuesta);
        assertEquals(View.GONE, raiz(main).findViewById(R.id.btn_aceptar_oferta).getVisibility());
        assertEquals(View.GONE, raiz(main).findViewById(R.id.btn_rechazar_oferta).getVisibility());
    }

    /** ListAvisosAdapter draws the same task rows with offers under them; no screen uses it yet. */
    @Test
    public void unaFilaDeAvisosReusadaNoRepiteSusOfertas() {
        MainActivity main = abrirMain();
        ListAvisosAdapter avisos = new ListAvisosAdapter(main, new ArrayList<>(Arrays.asList(new Tarea(), new Tarea())));
        ListView padre = new ListView(main);
        // Row 0's view is passed back as the recycled view for row 1. The offers container must
        // hold 5 children, not ones added for the first row.
        View fila = avisos.getView(1, avisos.getView(0, null, padre), padre);
        assertEquals(5, ((ViewGroup) fila.findViewById(R.id.content_oferta_tarea)).getChildCount());
    }

    @Test
    public void pideCadaPaginaUnaSolaVez() throws Exception {
        String cliente = clienteNuevo(), uno = realizadorNuevo("3, ");
        String token = token(cliente);
        // 21 tasks, each with one offer, fill two pages of 10 and a third with the last one.
        for (int i = 0; i < 21; i++) ofrece(uno, tarea(token, "Tarea " + i, 0, 10), "50");
        entrar(cliente);
        MainActivity main = abrirMain();
        ListView lista = ofertasRecibidas(main);
        sinLlamadas();
        // Only the first page, 10 rows, loads at first.
        assertEquals(10, lista.getAdapter().getCount());
        // Staying at the bottom while the next page comes asks for it once.
        for (int total : new int[]{20, 21}) {
            int ultima = lista.getAdapter().getCount() - 1;
            lista.setSelection(ultima);
            shadowOf(Looper.getMainLooper()).idle();
            lista.setSelection(ultima);
            sinLlamadas();
            assertEquals(total, lista.getAdapter().getCount());
        }
        // Rows are newest first: item 0 is "Tarea 20" and item 20 is "Tarea 0".
        for (int i = 0; i < 21; i++) assertEquals("Tarea " + (20 - i), ((Tarea) lista.getAdapter().getItem(i)).getDescripcion());
    }

    @Test
    public void salirConUnaPeticionEnCursoNoRompe() throws Exception {
        String cliente = clienteNuevo();
        String ref = tarea(token(cliente), "Cambiar la bañera", 0, 10);
        String id = ofrece(realizadorNuevo("3, "), ref, "80");
        entrar(cliente);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        Bundle b = new Bundle();
        b.putString("oferta_id", id);
        // Opens the list as a push would, with the offer id in the arguments, and leaves before it
        // loads.
        main.onAbrirOfertasRecibidas(b);
        sale(main);

        Tarea t = (Tarea) ofertasRecibidas(main).getAdapter().getItem(0);
        Oferta o = t.getOferta().get(0);
        t.setStatusTarea(3); // loaded again from the server
        // Opens the detail straight from the activity with a task whose status changed, then
        // leaves mid-request.
        main.onAbrirOfertaDetalle(t, o, MainActivity.ROL_OFERTANTE);
        sale(main);
        pulsa(oferta(lista(main), 0, 0), R.id.btn_ver_propuesta);
        // Pausing and resuming before the accept click checks that the detail still works after a
        // lifecycle round trip.
        c.pause().resume();
        raiz(main).findViewById(R.id.btn_aceptar_oferta).performClick();
        sale(main);

        // The detail on its own keeps its offer when recreated, and leaves no receiver behind.
        main.onAddStack(main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, OfertaDetalleFragment.newInstance(o)));
        // Recreating the activity rebuilds the standalone detail, which must still show the 80€
        // offer it was created with.
        c.recreate();
        main = c.get();
        assertEquals("80€", texto(raiz(main), R.id.txt_oferta_precio));
        raiz(main).findViewById(R.id.btn_rechazar_oferta).performClick();
        sale(main);
        // After the reject and the exit, no receiver for ACTION_DOWNLOAD_COMPLETE may stay
        // registered.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
        // Ends the activity's lifecycle so it does not outlive the test.
        c.pause().stop().destroy();
    }
}
