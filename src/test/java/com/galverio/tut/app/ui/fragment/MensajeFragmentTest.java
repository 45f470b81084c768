/*
 * Tests the message screen: opening an unread message from the inbox marks it read at the server,
 * the status button toggles that flag, delete removes it and returns to the inbox, and a reply
 * reaches the other user. Messages are made through the API by a new worker to a new client, so
 * each receiver has exactly one, which soloMensaje reads back while asserting that count. The last
 * test leaves screens before the server answers and then checks that the server state still
 * changed.
 */
package com.galverio.tut.app.ui.fragment;

import static com.galverio.tut.app.ui.fragment.BandejaEntradaFragmentTest.bandeja;
import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.idDe;
import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.mensaje;
import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.R;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** A message: opening marks it read, the status button toggles, delete, answer. */
public class MensajeFragmentTest extends AppTest {

    /** The receiver's only message as the server holds it. */
    static JsonObject soloMensaje(String token) throws Exception {
        JsonObject data = api("mensajes", "token", token).getAsJsonObject("data");
        // Fails the test unless the receiver has exactly one message.
        assertEquals(1, data.size());
        return data.entrySet().iterator().next().getValue().getAsJsonObject();
    }

    /** Opens the inbox of the logged-in user and taps its first (only) message. */
    static View abreMensaje(MainActivity main) {
        // Drawer group 3 opens the inbox; bandeja waits for one row.
        pulsaGrupo(main, 3);
        ListView lista = bandeja(main, 1);
        // Taps the first row by position, which holds the single message.
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        espera(() -> actual(main) instanceof MensajeFragment);
        View v = actual(main).getView();
        // Returns only once the status button is enabled, so callers never tap it while it is
        // disabled.
        espera(() -> v.findViewById(R.id.btn_guardar_mensaje).isEnabled());
        return v;
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void abrirLoMarcaLeidoElBotonAlternaYEliminarLoQuita() throws Exception {
        String cliente = clienteNuevo();
        String tc = token(cliente);
        mensaje(token(realizadorNuevo("1, ")), "uid", idDe(tc), "Presupuesto", "¿Cuándo empiezo?");
        // Before the app opens it, the server holds the message as unread, '0'.
        assertEquals("0", soloMensaje(tc).get("leido").getAsString());
        entrar(cliente);

        MainActivity main = abrirMain();
        View v = abreMensaje(main);
        assertEquals("Presupuesto", texto(v, R.id.txt_title_mensaje));
        // The pattern checks only the form 'Recibido: dd/MM/yyyy HH:mm', since the time is set by
        // the server.
        assertTrue(texto(v, R.id.txt_fecha_mensaje).matches("Recibido: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertEquals("¿Cuándo empiezo?", texto(v, R.id.txt_comentario_mensaje));
        assertEquals("1", soloMensaje(tc).get("leido").getAsString());
        // The button label offers the opposite of the current state.
        assertEquals("MARCAR COMO NO LEÍDO", texto(v, R.id.btn_guardar_mensaje));

        // Each tap flips leido at the server; the new label is awaited before the server is read.
        pulsa(v, R.id.btn_guardar_mensaje);
        espera(() -> texto(v, R.id.btn_guardar_mensaje).equals("MARCAR COMO LEÍDO"));
        assertEquals("0", soloMensaje(tc).get("leido").getAsString());
        pulsa(v, R.id.btn_guardar_mensaje);
        espera(() -> texto(v, R.id.btn_guardar_mensaje).equals("MARCAR COMO NO LEÍDO"));
        assertEquals("1", soloMensaje(tc).get("leido").getAsString());

        pulsa(v, R.id.btn_eliminar_mensaje);
        // Deleting returns to the inbox with a toast.
        espera(() -> actual(main) instanceof BandejaEntradaFragment);
        assertEquals("Mensaje eliminado", toast());
        assertEquals(0, api("mensajes", "token", tc).get("num_results").getAsInt());
        ListView lista = (ListView) actual(main).getView().findViewById(R.id.list_bandeja_entrada);
        // The empty view is set once the reloaded inbox is empty.
        espera(() -> lista.getEmptyView() != null);
    }

    @Test
    public void laRespuestaExigeCuerpoYLlegaALaBandejaDelOtro() throws Exception {
        String cliente = clienteNuevo();
        String tc = token(cliente);
        String obrero = realizadorNuevo("1, ");
        String to = token(obrero);
        // The worker writes to the client, so the client's reply must land in the worker's inbox.
        mensaje(to, "uid", idDe(tc), "Presupuesto", "¿Cuándo empiezo?");
        entrar(cliente);

        MainActivity main = abrirMain();
        View v = abreMensaje(main);
        pulsa(v, R.id.btn_responder_mensaje);
        // The reply dialog is tagged dialogMensaje; its subject is fixed to the original, and the
        // editable subject field is hidden.
        DialogCrearMensajeFragment dialogo = (DialogCrearMensajeFragment)
                main.getSupportFragmentManager().findFragmentByTag("dialogMensaje");
        AlertDialog d = (AlertDialog) dialogo.getDialog();
        assertEquals("Presupuesto", ((TextView) d.findViewById(R.id.txt_asunto_mensaje)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.et_asunto_mensaje).getVisibility());
        assertEquals("Responder mensaje", Shadows.shadowOf(d).getTitle().toString());

        Button enviar = d.getButton(AlertDialog.BUTTON_POSITIVE);
        // An empty body is reported, the dialog stays open, and nothing reaches the worker.
        enviar.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("El cuerpo del mensaje es obligatorio", toast());
        assertTrue(d.isShowing());
        assertEquals(0, api("mensajes", "token", to).get("num_results").getAsInt());

        ((TextView) d.findViewById(R.id.txt_cuerpo_mensaje)).setText("El lunes a las nueve");
        enviar.performClick();
        // With a body the dialog closes, leaving the message screen on top.
        espera(() -> !d.isShowing());
        assertEquals("Mensaje enviado", toast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialogMensaje"));
        assertTrue(actual(main) instanceof MensajeFragment);

        JsonObject respuesta = soloMensaje(to);
        assertEquals("Presupuesto", respuesta.get("asunto").getAsString());
        assertEquals("El lunes a las nueve", respuesta.get("cuerpo").getAsString());
        assertEquals(cliente, respuesta.getAsJsonObject("origen").get("nombre").getAsString());
        // The reply arrives not marked read.
        assertFalse(respuesta.get("leido").getAsString().equals("1"));
    }

    @Test
    public void salirAntesDeLaRespuestaDelServidorNoRompeLaApp() throws Exception {
        String cliente = clienteNuevo();
        String tc = token(cliente);
        mensaje(token(realizadorNuevo("1, ")), "uid", idDe(tc), "Presupuesto", "¿Cuándo empiezo?");
        entrar(cliente);
        // Built here rather than through abrirMain, to keep the controller for the pause and
        // resume below.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();

        // Opening the unread message marks it read; the user goes back before the answer.
        pulsaGrupo(main, 3);
        // An item click with a null view is enough to open the message.
        bandeja(main, 1).performItemClick(null, 0, 0);
        // Runs the transaction, so the back press leaves the message screen and not the inbox.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        // The read mark still reaches the server although its screen is gone.
        esperaCargas(main);
        assertEquals("1", soloMensaje(tc).get("leido").getAsString());

        // Delete, and the user goes back before the answer; then the app goes to the background and
        // back, which closes the loader (a user cannot get past it).
        abreMensaje(main).findViewById(R.id.btn_eliminar_mensaje).performClick();
        main.onBackPressed();
        // The pause closes the loader, which would otherwise stay.
        app.pause().resume();
        esperaCargas(main);
        // The delete reached the server although its screen was left.
        assertEquals(0, api("mensajes", "token", tc).get("num_results").getAsInt());
    }
}
