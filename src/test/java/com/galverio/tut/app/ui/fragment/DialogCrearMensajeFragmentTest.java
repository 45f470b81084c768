/*
 * Checks the message dialog, found by the tag "dialogMensaje", from two entry points: a client
 * answering a received offer, where the subject field is shown and must be filled, and a reply to
 * a received message, whose subject is already set. envia fills the subject and body, presses the
 * positive button and idles the main looper, so the toast or dismissal it causes is visible to the
 * next assertion. What the server stored is read back through api("mensajes") with the worker's
 * token, proving whether a message was really sent.
 */
package com.galverio.tut.app.ui.fragment;

import static com.galverio.tut.app.ui.fragment.MensajeFragmentTest.abreMensaje;
import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.avisos;
import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.idDe;
import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.mensaje;
import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.oferta;
import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.tarea;
import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.token;
import static org.junit.Assert.assertEquals;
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

/** The message dialog's checks, on a new message to the realizador of an offer (subject editable). */
public class DialogCrearMensajeFragmentTest extends AppTest {

    static void envia(AlertDialog d, String asunto, String cuerpo) {
        ((TextView) d.findViewById(R.id.et_asunto_mensaje)).setText(asunto);
        ((TextView) d.findViewById(R.id.txt_cuerpo_mensaje)).setText(cuerpo);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs everything queued on the main looper, including the validation toast raised
        // by the click.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unMensajeNuevoExigeAsuntoYCuerpo() throws Exception {
        String obrero = token(realizadorNuevo("1, "));
        String cliente = clienteNuevo();
        // One offer by the worker on the client's task, so the received-offers list has exactly
        // the single row waited for below.
        oferta(obrero, tarea(token(cliente), "Cambiar el grifo", "1", "28001", "1", 10));
        entrar(cliente);

        MainActivity main = abrirMain();
        pulsaGrupo(main, 0);
        pulsa(avisos(main), R.id.btn_menu_propuesta_recibida);
        ListView lista = (ListView) actual(main).getView().findViewById(R.id.lista_oferta_recibida);
        espera(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1);
        // Row 0's view is built straight from the adapter so its button can be pressed without
        // laying out the list.
        pulsa(lista.getAdapter().getView(0, null, lista), R.id.btn_ver_propuesta);
        assertTrue(actual(main) instanceof OfertaDetalleFragmentUno);
        pulsa(actual(main).getView(), R.id.btn_responder_oferta);
        AlertDialog d = (AlertDialog) ((DialogCrearMensajeFragment)
                main.getSupportFragmentManager().findFragmentByTag("dialogMensaje")).getDialog();
        // A visible subject field marks a new message rather than a reply.
        assertEquals(View.VISIBLE, d.findViewById(R.id.et_asunto_mensaje).getVisibility());

        envia(d, "", "");
        // Both errors are joined by a newline when both fields are empty.
        assertEquals("El asunto es obligatorio\nEl cuerpo del mensaje es obligatorio", toast());
        envia(d, "Sobre el grifo", "");
        assertEquals("El cuerpo del mensaje es obligatorio", toast());
        envia(d, "", "¿Puede venir el lunes?");
        // The subject error keeps its trailing newline even when no body error follows it.
        assertEquals("El asunto es obligatorio\n", toast());
        assertTrue(d.isShowing());
        // Failed checks leave the dialog open and store nothing, so the new worker still has zero
        // messages.
        assertEquals(0, api("mensajes", "token", obrero).get("num_results").getAsInt());

        envia(d, "Sobre el grifo", "¿Puede venir el lunes?");
        espera(() -> !d.isShowing());
        assertEquals("Mensaje enviado", toast());
        JsonObject data = api("mensajes", "token", obrero).getAsJsonObject("data");
        // Takes the first entry of the data object, which is the only one for this new worker.
        JsonObject m = data.entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("Sobre el grifo", m.get("asunto").getAsString());
        assertEquals(cliente, m.getAsJsonObject("origen").get("nombre").getAsString());
    }

    static AlertDialog dialogo(MainActivity main) {
        // Looked up again on each call, because recreating the activity rebuilds the fragment and
        // its dialog.
        return (AlertDialog) ((DialogCrearMensajeFragment) main.getSupportFragmentManager().findFragmentByTag("dialogMensaje")).getDialog();
    }

    @Test
    public void alGirarLaPantallaLaRespuestaSigueYSeEnvia() throws Exception {
        String cliente = clienteNuevo();
        String to = token(realizadorNuevo("1, "));
        // The worker writes to the client first, so the client has a message to open and reply to.
        mensaje(to, "uid", idDe(token(cliente)), "Presupuesto", "¿Cuándo empiezo?");
        entrar(cliente);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        pulsa(abreMensaje(app.get()), R.id.btn_responder_mensaje);

        // Turned with the reply open: it still answers the same message, and sending closes it.
        app.recreate();
        AlertDialog d = dialogo(app.get());
        assertEquals("Presupuesto", ((TextView) d.findViewById(R.id.txt_asunto_mensaje)).getText().toString());
        // An empty subject field sends here, whereas in the first test it raised the subject
        // error.
        envia(d, "", "El lunes");
        espera(() -> !d.isShowing());
        assertEquals("Mensaje enviado", toast());
        assertTrue(actual(app.get()) instanceof MensajeFragment);

        // Turned again while a reply is on its way.
        pulsa(actual(app.get()).getView(), R.id.btn_responder_mensaje);
        ((TextView) dialogo(app.get()).findViewById(R.id.txt_cuerpo_mensaje)).setText("O el martes");
        // The send is pressed and the activity recreated without idling, so the reply is still in
        // flight during the rebuild.
        dialogo(app.get()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.recreate();
        esperaCargas(app.get());
        // Two messages in the worker's inbox: the first reply and the one in flight during the
        // rebuild, so the latter was neither lost nor sent twice.
        assertEquals(2, api("mensajes", "token", to).get("num_results").getAsInt());
    }
}
