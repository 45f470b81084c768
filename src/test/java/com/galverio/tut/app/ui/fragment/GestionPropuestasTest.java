/*
 * Tests the list of offers a realizador has made, against a live server. The static helpers build
 * clients, tasks and offers through the API, open the list from the drawer and find a row by its
 * task description. Tests check each row's texts for every offer state, editing and deleting
 * offers, rows bound after a jump to the end, and leaving a screen before its server answer. Rows
 * are looked up through the adapter and read only after fila has seen the expected title, so a
 * test never reads a row before its offer text is set.
 */
package com.galverio.tut.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.helpers.Cryptor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The offers a realizador made (menu Realizador / Ofertas hechas): states, modify, delete. */
public class GestionPropuestasTest extends TrabajoTest {

    /**
     * Logs in through the API to get a token, so offers can be made as that worker without using
     * the screen.
     */
    static String token(String usuario) throws Exception {
        return api("usuarios/login", "identity", usuario, "credential", Cryptor.encryp(CLAVE))
                .getAsJsonObject("result").get("token").getAsString();
    }

    /**
     * Makes a task for the client, then an offer on it by this token's worker; returns the offer
     * id, which the accept and reject calls need.
     */
    static String oferta(String token, String descripcionTarea, String tokenCliente, String precio) throws Exception {
        String ref = tarea(tokenCliente, descripcionTarea).get("ref").getAsString();
        return api("ofertas/create", "token", token, "referencia", ref, "precio", precio, "observaciones", "Sin prisa")
                .getAsJsonObject("result").get("id").getAsString();
    }

    /** Another realizador offers on the task of this realizador's newest offer, and the client accepts that one. */
    static void aceptanOtraEnLaUltima(String yo, String otro, String cliente, String precio) throws Exception {
        // Takes the task reference of the first offer in this worker's listing, so call it right
        // after making the offer it should target.
        String ref = api("ofertas", "token", yo).getAsJsonObject("data").entrySet().iterator().next()
                .getValue().getAsJsonObject().getAsJsonObject("tarea").get("referencia").getAsString();
        // The other worker's offer, made without observaciones, is created and accepted in one
        // nested call.
        api("ofertas/aceptar", "token", cliente, "id", api("ofertas/create", "token", otro, "referencia", ref, "precio", precio)
                .getAsJsonObject("result").get("id").getAsString());
    }

    /**
     * Date dias days from today in dd/MM/yyyy, zero-padded, unlike fecha in
     * LoginUsuarioFragmentTest, which uses d/M/yyyy; Locale.US keeps the digits ASCII.
     */
    static String dia(int dias) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dias);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(c.getTime());
    }

    static ListView abreOfertasHechas(MainActivity main, int filas) {
        // Drawer group 5, child 1 opens the offers made; filas is the row count to wait for.
        pulsaHijo(main, 5, 1);
        return listaOfertas(main, filas);
    }

    /** The offers list on screen, once it holds this many rows. */
    static ListView listaOfertas(MainActivity main, int filas) {
        ListView lista = (ListView) actual(main).getView().findViewById(R.id.lista_gestionar_propuesta);
        // Waits on the adapter count, not on laid-out children, so rows may not be on screen yet.
        espera(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == filas);
        return lista;
    }

    /** Row of the offer on the task with this description, once its offers title reads titulo (null: no wait). */
    static View fila(ListView lista, String descripcion, String titulo) {
        int pos = 0;
        while (!descripcion.equals(((Oferta) lista.getAdapter().getItem(pos)).getTarea().getDescripcion())) pos++;
        // Copied into an effectively final local so the lambda can use it.
        int p = pos;
        // A null titulo skips the wait; the accepted row is read that way because its title is not
        // checked.
        espera(() -> titulo == null || titulo.equals(texto(vista(lista, p), R.id.title_list_oferta)));
        return vista(lista, p);
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Leaves the screen just opened or tapped before its answer is handled, then lets the answer
     * come. The loader is closed first, as a pause does: while it shows, no back press reaches
     * the app.
     */
    static void sale(MainActivity main) {
        // Runs pending fragment transactions, so the back press acts on the screen just opened.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onCloseDialogLoader();
        main.onBackPressed();
        sinLlamadas(); // the left screen's answer is ignored, and the loader it opened may stay
    }

    @Test
    public void cadaOfertaMuestraSiEstaPendienteAceptadaRechazadaOSiAceptaronOtra() throws Exception {
        String cliente = entrar(clienteNuevo()).getTokenAuth();
        // yo and otro are API tokens of two workers; obrero is the one later logged into the app.
        String obrero = realizadorNuevo("1, "), yo = token(obrero), otro = token(realizadorNuevo("1, "));
        String pendiente = unico("Pendiente "), aceptada = unico("Aceptada "), rechazada = unico("Rechazada "), otra = unico("Otra ");
        // Four offers in four states: pending at 70, accepted at 71, rejected at 72, and one at 73
        // whose task the client gives to the other worker at 60.
        oferta(yo, pendiente, cliente, "70");
        api("ofertas/aceptar", "token", cliente, "id", oferta(yo, aceptada, cliente, "71"));
        api("ofertas/rechazar", "token", cliente, "id", oferta(yo, rechazada, cliente, "72"));
        oferta(yo, otra, cliente, "73");
        // Must follow the 73 offer, since it targets the task of the newest offer.
        aceptanOtraEnLaUltima(yo, otro, cliente, "60");
        entrar(obrero);
        MainActivity main = abrirMain();
        ListView lista = abreOfertasHechas(main, 4);

        // Pending row: this worker's last price, the task's own price of 120, the admission
        // deadline five days ahead, and one line per offer, here 'OF1.- 70€'.
        View fila = fila(lista, pendiente, "Todas las ofertas");
        assertEquals("Su última oferta: 70€", texto(fila, R.id.precio_oferta_gestion));
        assertEquals("Precio: 120€", texto(fila, R.id.precio));
        assertEquals("Admisión de ofertas hasta: " + dia(5), texto(fila, R.id.fecha_admision));
        assertEquals(dia(0) + "- OF1.- 70€\n", texto(fila, R.id.oferta_aux));
        assertEquals(View.GONE, fila.findViewById(R.id.extra).getVisibility());
        // Rejected row: the title says the task has no offers, and the extra line points to making
        // a new one.
        fila = fila(lista, rechazada, "La tarea no tiene ofertas");
        assertEquals("Esta oferta ha sido rechazada \nPuedes hacer una nueva desde: IR A PROPUESTA", texto(fila, R.id.extra));
        // Row whose task went to another worker: the deadline line becomes that notice.
        fila = fila(lista, otra, "Todas las ofertas");
        assertEquals("El ofertante ha aceptado otra oferta", texto(fila, R.id.fecha_admision));
        fila = fila(lista, aceptada, null);
        assertEquals("Oferta aceptada el " + dia(0), texto(fila, R.id.extra));
        // An accepted offer shows no delete button.
        assertEquals(View.GONE, fila.findViewById(R.id.eliminar).getVisibility());

        // On an accepted offer ir_ficha opens the offer detail; on a rejected one, further down,
        // it opens the offer form with the old price filled in.
        pulsa(fila, R.id.ir_ficha);
        assertTrue(actual(main) instanceof OfertaDetalleFragmentUno);
        assertEquals("71€", texto(actual(main).getView(), R.id.txt_oferta_precio));
        // Going back rebuilds the list, so it is looked up again and awaited before the next tap.
        main.onBackPressed();
        pulsa(fila(listaOfertas(main, 4), rechazada, "La tarea no tiene ofertas"), R.id.ir_ficha);
        View ficha = actual(main).getView();
        espera(() -> "72".equals(texto(ficha, R.id.input_monto_ofertar)));
        assertEquals("Haga una nueva oferta", texto(ficha, R.id.txt_mensaje_oferta));
        assertEquals("Su oferta ha sido rechazada", texto(ficha, R.id.txt_mensaje_oferta_estatus));
    }

    @Test
    public void elRealizadorModificaUnaOfertaPendiente() throws Exception {
        String cliente = entrar(clienteNuevo()).getTokenAuth();
        String obrero = realizadorNuevo("1, "), yo = token(obrero);
        String descripcion = unico("Colgar cuadros ");
        String id = oferta(yo, descripcion, cliente, "50");
        entrar(obrero);
        MainActivity main = abrirMain();
        ListView lista = abreOfertasHechas(main, 1);

        pulsa(vista(lista, 0), R.id.ir_ficha);
        // A pending offer opens the offer form in edit mode: it loads the saved price and note and
        // labels the send button MODIFICAR.
        View ficha = ((OfertaFragment) actual(main)).getView();
        espera(() -> "50".equals(texto(ficha, R.id.input_monto_ofertar)));
        assertEquals("Sin prisa", texto(ficha, R.id.input_observacion_ofertar));
        assertEquals("MODIFICAR", texto(ficha, R.id.btn_enviar_propuesta));
        escribe(ficha, R.id.input_monto_ofertar, "45");
        escribe(ficha, R.id.input_observacion_ofertar, "Puedo ir el sábado");
        // Sending returns to the list with a toast; the server copy and the refreshed row must
        // both show 45.
        pulsa(ficha, R.id.btn_enviar_propuesta);

        espera(() -> "Su oferta ha sido modificada".equals(toast()));
        assertTrue(actual(main) instanceof GestionarPropuestasFragment);
        assertEquals("45", api("ofertas/get", "token", yo, "id", id).getAsJsonObject("result").get("precio").getAsString());
        assertEquals("Su última oferta: 45€", texto(fila(listaOfertas(main, 1), descripcion, "Todas las ofertas"), R.id.precio_oferta_gestion));
    }

    @Test
    public void salirAntesDeLaRespuestaNoCierraLaApp() throws Exception {
        String cliente = entrar(clienteNuevo()).getTokenAuth();
        String obrero = realizadorNuevo("1, ");
        String id = oferta(token(obrero), unico("Pintar la valla "), cliente, "50");
        entrar(obrero);
        MainActivity main = abrirMain();
        Bundle aviso = new Bundle();
        aviso.putString("oferta_id", id);
        // Opens offer management directly with the offer id in the bundle, then leaves before its
        // answer.
        main.onAbrirGestionPropuesta(aviso);
        // Each of the three sale calls leaves a screen with a request still out; the test passes
        // if the app ends on the list without crashing.
        sale(main);

        View fila = vista(abreOfertasHechas(main, 1), 0);
        // A raw performClick leaves the tap's answer unhandled when sale runs.
        fila.findViewById(R.id.ir_ficha).performClick();
        sale(main);
        // The list was rebuilt after the back press, so it is looked up again.
        pulsa(vista(listaOfertas(main, 1), 0), R.id.ir_ficha);
        View ficha = actual(main).getView();
        espera(() -> "50".equals(texto(ficha, R.id.input_monto_ofertar)));
        // Sends the offer, then leaves before the answer.
        ficha.findViewById(R.id.btn_enviar_propuesta).performClick();
        sale(main);
        assertTrue(actual(main) instanceof GestionarPropuestasFragment);
    }

    @Test
    public void elRealizadorEliminaOfertasDesdeLaListaYDesdeLaFicha() throws Exception {
        String cliente = entrar(clienteNuevo()).getTokenAuth();
        String obrero = realizadorNuevo("1, "), yo = token(obrero), otro = token(realizadorNuevo("1, "));
        String pendiente = unico("Limpiar cristales "), otra = unico("Podar el seto ");
        oferta(yo, pendiente, cliente, "30");
        oferta(yo, otra, cliente, "40");
        aceptanOtraEnLaUltima(yo, otro, cliente, "35");
        entrar(obrero);
        MainActivity main = abrirMain();
        ListView lista = abreOfertasHechas(main, 2);

        // Deleting from the list removes the row from the shown adapter once the server confirms.
        pulsa(fila(lista, pendiente, "Todas las ofertas"), R.id.eliminar);
        espera(() -> "Oferta eliminada".equals(toast()));
        assertEquals(1, lista.getAdapter().getCount());
        // For an offer whose task went to another worker, the form hides the send button and shows
        // the state message.
        pulsa(fila(lista, otra, "Todas las ofertas"), R.id.ir_ficha);
        View ficha = ((OfertaFragment) actual(main)).getView();
        assertEquals(View.GONE, ficha.findViewById(R.id.btn_enviar_propuesta).getVisibility());
        assertEquals("El ofertante ha aceptado otra oferta", texto(ficha, R.id.txt_mensaje_estado_tarea));
        // Clears the first toast, so the next wait cannot pass on the old 'Oferta eliminada'.
        ShadowToast.reset();
        pulsa(ficha, R.id.btn_eliminar_propuesta);

        espera(() -> "Oferta eliminada".equals(toast()));
        assertTrue(actual(main) instanceof GestionarPropuestasFragment);
        // Both offers are gone at the server.
        assertEquals(0, api("ofertas", "token", yo).getAsJsonObject("data").size());
    }

    @Test
    public void cadaFilaMuestraLasOfertasDeSuTareaAunqueSeSalteAlFinal() throws Exception {
        String cliente = entrar(clienteNuevo()).getTokenAuth();
        String obrero = realizadorNuevo("1, "), yo = token(obrero);
        // Twelve tasks numbered 10 to 21, each with one offer priced at its number, so each row's
        // expected line follows from its own item.
        for (int i = 10; i < 22; i++) oferta(yo, unico("Tarea " + i + " "), cliente, "" + i);
        entrar(obrero);
        MainActivity main = abrirMain();
        ListView lista = abreOfertasHechas(main, 12);
        // The key presses need rows laid out on screen.
        espera(() -> lista.getChildCount() > 0);
        // The End key of a keyboard (the first press only selects a row) jumps to the last row; rows are then bound upwards.
        for (int i = 0; i < 2; i++) lista.onKeyDown(KeyEvent.KEYCODE_MOVE_END, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MOVE_END));
        // Checked from the bottom up, in the order rows are bound after the jump; each row must
        // show its own task's single offer, not one left from another row.
        for (int i = 11; i >= 0; i--) {
            Oferta o = (Oferta) lista.getAdapter().getItem(i);
            assertEquals(dia(0) + "- OF1.- " + o.getPrecio() + "€\n", texto(fila(lista, o.getTarea().getDescripcion(), "Todas las ofertas"), R.id.oferta_aux));
        }
    }
}
