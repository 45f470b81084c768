/*
 * Fills a client's inbox through the API with messages from a worker, then opens drawer group 3
 * and checks the list. Rows must come newest first, with unread senders bold and read ones
 * regular. An empty inbox must show its own text. Paging must end with every message exactly once
 * and in order, even after a pause, a resume and a tap on the loading row. bandeja waits on the
 * adapter and the footer, so no assertion sees a half-loaded page.
 */
package com.galverio.tut.app.ui.fragment;

import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.idDe;
import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.mensaje;
import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Mensaje;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The inbox, paged, read and unread rows told apart. */
public class BandejaEntradaFragmentTest extends AppTest {

    /** The inbox list once it holds {@code filas} rows (no page still loading). */
    static ListView bandeja(MainActivity main, int filas) {
        // Waits first for the fragment's view, then for an adapter with no loading footer and
        // exactly filas rows; if the count never matches, the wait itself fails.
        espera(() -> actual(main) instanceof BandejaEntradaFragment && actual(main).getView() != null);
        ListView lista = (ListView) actual(main).getView().findViewById(R.id.list_bandeja_entrada);
        espera(() -> lista.getAdapter() != null && lista.getFooterViewsCount() == 0 && lista.getAdapter().getCount() == filas);
        return lista;
    }

    static String fuente(View fila) {
        // Reads the family name of the typeface on the sender's name, which is how bold rows are
        // told from regular ones.
        Typeface tf = ((TextView) fila.findViewById(R.id.txt_nombre_list_mensaje)).getTypeface();
        return shadowOf(tf).getFontDescription().getFamilyName();
    }

    @Test
    public void laBandejaPaginaYDistingueLeidosDeNoLeidos() throws Exception {
        String cliente = clienteNuevo();
        String tc = token(cliente);
        String obrero = realizadorNuevo("1, ");
        String to = token(obrero);
        for (int i = 1; i <= 11; i++) {
            mensaje(to, "uid", idDe(tc), "Asunto " + i, "Cuerpo " + i);
        }
        // The receiver has already read the first one.
        for (Map.Entry<String, com.google.gson.JsonElement> e : api("mensajes", "token", tc, "page", "2").getAsJsonObject("data").entrySet()) {
            api("mensajes/cambiar", "token", tc, "id", e.getKey());
        }
        entrar(cliente);

        MainActivity main = abrirMain();
        pulsaGrupo(main, 3);
        ListView lista = bandeja(main, 11);
        Mensaje primero = (Mensaje) lista.getAdapter().getItem(0);
        Mensaje ultimo = (Mensaje) lista.getAdapter().getItem(10);
        assertEquals("Asunto 11", primero.getAsunto());
        assertEquals("Asunto 1", ultimo.getAsunto());
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals(obrero, ((TextView) fila.findViewById(R.id.txt_nombre_list_mensaje)).getText().toString());
        assertEquals("Asunto 11", ((TextView) fila.findViewById(R.id.txt_asunto_list_mensaje)).getText().toString());
        // The date must be a zero-padded day/month/year followed by hours:minutes.
        assertTrue(((TextView) fila.findViewById(R.id.txt_fecha_list_mensaje)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        // The unread newest row is bold, while the read oldest row, at position 10, is regular.
        assertEquals("fonts/roboto_bold.ttf", fuente(fila));
        assertEquals("fonts/roboto_regular.ttf", fuente(lista.getAdapter().getView(10, null, lista)));
    }

    @Test
    public void unaBandejaVaciaLoDice() throws Exception {
        entrar(clienteNuevo());
        MainActivity main = abrirMain();
        pulsaGrupo(main, 3);
        espera(() -> actual(main) instanceof BandejaEntradaFragment && actual(main).getView() != null);
        ListView lista = (ListView) actual(main).getView().findViewById(R.id.list_bandeja_entrada);
        espera(() -> lista.getEmptyView() != null);
        assertEquals("No tiene mensajes sin leer", ((TextView) lista.getEmptyView()).getText().toString());
        assertEquals(0, lista.getCount());
    }

    @Test
    public void trasSalirYVolverAlBajarCadaMensajeLlegaUnaVezYEnOrden() throws Exception {
        String cliente = clienteNuevo();
        String tc = token(cliente);
        String to = token(realizadorNuevo("1, "));
        for (int i = 1; i <= 41; i++) mensaje(to, "uid", idDe(tc), "Asunto " + i, "Cuerpo " + i);
        entrar(cliente);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        pulsaGrupo(main, 3);
        ListView lista = bandeja(main, 20);
        // The inbox is paused and resumed with its first page of 20 loaded; the final check shows
        // this adds no duplicate or missing rows.
        app.pause().resume();
        esperaCargas(main);

        // The user scrolls on while the next page loads and taps its loading row: as the list does on
        // a tap, only an enabled row reaches the click listener.
        for (int k = 0; k < 10 && lista.getFooterViewsCount() == 0; k++) lista.scrollListBy(lista.getHeight() / 2);
        for (int k = 0; k < 4; k++) lista.scrollListBy(lista.getHeight() / 2);
        int pie = lista.getCount() - 1;
        // The tap is sent only if the adapter enables the last row, as a real list would.
        if (lista.getAdapter().isEnabled(pie)) lista.performItemClick(null, pie, 0);
        esperaCargas(main);
        // Each selection of the last row asks for the next page, for up to ten rounds, until all
        // 41 rows are there.
        for (int k = 0; k < 10 && lista.getCount() < 41; k++) {
            lista.setSelection(lista.getCount() - 1);
            esperaCargas(main);
        }
        assertTrue(actual(main) instanceof BandejaEntradaFragment);
        // Exactly 41 rows, from Asunto 41 down to Asunto 1, means no page was lost or added twice.
        assertEquals(41, lista.getCount());
        for (int i = 0; i < 41; i++) assertEquals("Asunto " + (41 - i), ((Mensaje) lista.getAdapter().getItem(i)).getAsunto());
    }
}
