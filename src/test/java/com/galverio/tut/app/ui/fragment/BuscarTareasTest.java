/*
 * Exercises the task search screen: each test publishes tasks through api calls, opens
 * MainActivity, picks drawer group 2, and sets the province, city and profession buttons through
 * the dialogs they open before pressing search. buscaEnValencia bundles the logged-out path and
 * returns once the result list has an adapter, and fila reads the Tarea behind a row. Counts such
 * as 11 results stay exact because the tests publish in cities no other test uses, and
 * descriptions built by unico let each row be recognized. The later tests cover unticking a
 * filter, the province-first rule, a screen rotation with a dialog open, and leaving the screen
 * while its lists are still loading.
 */
package com.galverio.tut.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The task search, logged out and logged in (province, city, profession, paging). */
public class BuscarTareasTest extends TrabajoTest {

    /** Once the screen's loads are over, presses a filter button and ticks the entry with this name in its dialog. */
    static void filtra(MainActivity main, View buscador, int boton, String nombre) {
        // The loads must finish first so the dialog opened by pulsa has entries to tick; the
        // closing assertion proves the button took the chosen name, which every caller relies on.
        esperaCargas(main);
        pulsa(buscador, boton);
        marcaEnDialogo(main, nombre);
        assertEquals(nombre, ((Button) buscador.findViewById(boton)).getText().toString());
    }

    /**
     * Publishes a task valid from today until five days on, with an empty price and not urgent;
     * profession and city are ids passed as strings, such as "1" and "11" in the first test.
     */
    static void tareaEn(String token, String descripcion, String profesion, String ciudad) throws Exception {
        api("tareas/create", "token", token, "descripcion", descripcion, "profesiones", profesion, "ciudad", ciudad,
                "fechaPublicacion", fecha(0), "fechaCaducidad", fecha(5), "precio", "", "urgente", "0");
    }

    /** Logged out, opens the task search, filters a city of the province of Valencia and a profession, and waits for the results. */
    static MainActivity buscaEnValencia(String ciudad, String profesion) {
        // Clears the authenticated flag before the activity opens, so the search runs as a guest
        // even though the caller has just used entrar to publish tasks.
        com.galverio.tut.app.utils.helpers.Sesion.newInstance(null).setAutenticado(false);
        MainActivity main = abrirMain();
        pulsaGrupo(main, 2);
        View buscador = actual(main).getView();
        // The province goes first because the city button refuses to open without one, as
        // laCiudadPideAntesUnaProvincia checks.
        filtra(main, buscador, R.id.provincia_search, "Valencia");
        filtra(main, buscador, R.id.ciudad_search, ciudad);
        filtra(main, buscador, R.id.profesion_search, profesion);
        pulsa(buscador, R.id.btnBuscar);
        // The result adapter is only set once the answer arrives, so a null adapter means the
        // search is still running.
        espera(() -> ((ListView) buscador.findViewById(R.id.list_result_search)).getAdapter() != null);
        return main;
    }

    static Tarea fila(ListView lista, int i) {
        // The cast assumes the task search's adapter holds Tarea items.
        return (Tarea) lista.getAdapter().getItem(i);
    }

    @Test
    public void elInvitadoBuscaPorProvinciaCiudadYProfesionYPagina() throws Exception {
        // Plumber's tasks in the city of Valencia (ciudad 11): no other test publishes in that city.
        String token = entrar(clienteNuevo()).getTokenAuth();
        String prefijo = unico("Fuga de agua ");
        // Eleven matching tasks is one more than a ten-row page, so page two must hold exactly
        // one; the next three differ in city or profession and must be filtered out, which leaves
        // the count at 11.
        for (int i = 0; i < 11; i++) tareaEn(token, prefijo + i, "1", "11");
        tareaEn(token, prefijo + "en Barcelona", "1", "7");
        tareaEn(token, prefijo + "en Torrent", "1", "13");
        tareaEn(token, prefijo + "de pintor", "3", "12");
        MainActivity main = buscaEnValencia("Valencia", "Fontanero");
        View buscador = actual(main).getView();
        ListView lista = (ListView) buscador.findViewById(R.id.list_result_search);

        // The heading counts every match across pages, while the adapter holds only the ten rows
        // of the first page.
        assertEquals("Resultados: 11 trabajos encontrados",
                ((TextView) buscador.findViewById(R.id.txt_cant_resultados)).getText().toString());
        assertEquals(10, lista.getAdapter().getCount());
        // The newest task comes first: prefix + "10" was the last one published.
        assertEquals(prefijo + "10", fila(lista, 0).getDescripcion());
        for (int i = 0; i < 10; i++) {
            assertEquals("Valencia", fila(lista, i).getProvincia());
            assertEquals("Valencia", fila(lista, i).getCiudad());
            assertEquals("Fontanero", fila(lista, i).getProfesionComa());
        }
        assertEquals(View.GONE, buscador.findViewById(R.id.btn_anterior_search).getVisibility());
        pulsa(buscador, R.id.btn_siguiente_search);
        // The wait is on the first row's description rather than on the count, since until the
        // answer lands the adapter still shows page one; page two holds only prefix + "0", the
        // oldest.
        espera(() -> (prefijo + "0").equals(fila(lista, 0).getDescripcion()));
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals(View.VISIBLE, buscador.findViewById(R.id.btn_anterior_search).getVisibility());
        pulsa(buscador, R.id.btn_anterior_search);
        espera(() -> (prefijo + "10").equals(fila(lista, 0).getDescripcion()));
        assertEquals(View.GONE, buscador.findViewById(R.id.btn_anterior_search).getVisibility());
    }

    @Test
    public void unaBusquedaNuevaTrasPaginarEmpiezaEnLaPrimeraPagina() throws Exception {
        // Alboraya (ciudad 14): no other test publishes there.
        String token = entrar(clienteNuevo()).getTokenAuth();
        String prefijo = unico("Armario ");
        // Eleven tasks again, so that a second page exists; the single "de obra" task has
        // profession 4 and becomes the only hit once the profession changes.
        for (int i = 0; i < 11; i++) tareaEn(token, prefijo + i, "5", "14");
        tareaEn(token, prefijo + "de obra", "4", "14");
        MainActivity main = buscaEnValencia("Alboraya", "Carpintero");
        View buscador = actual(main).getView();
        ListView lista = (ListView) buscador.findViewById(R.id.list_result_search);
        // Moving to page two first is what makes the next search prove that it starts again from
        // page one.
        pulsa(buscador, R.id.btn_siguiente_search);
        espera(() -> (prefijo + "0").equals(fila(lista, 0).getDescripcion()));

        filtra(main, buscador, R.id.profesion_search, "Albañil");
        pulsa(buscador, R.id.btnBuscar);
        // The adapter already exists from the earlier search, so the end of this one is detected
        // by the search button being enabled again.
        espera(() -> buscador.findViewById(R.id.btnBuscar).isEnabled());
        assertEquals("Resultados: 1 trabajos encontrados",
                ((TextView) buscador.findViewById(R.id.txt_cant_resultados)).getText().toString());
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals(prefijo + "de obra", fila(lista, 0).getDescripcion());
        // With a single result the paging bar is hidden, so a search that kept page two would fail
        // here.
        assertEquals(View.GONE, buscador.findViewById(R.id.content_paginate_search).getVisibility());
    }

    @Test
    public void elRealizadorBuscaConSuSesionPorProfesion() throws Exception {
        String token = entrar(clienteNuevo()).getTokenAuth();
        String descripcion = unico("Pintar la fachada ");
        // Unlike tareaEn, this task has a price and is urgent.
        api("tareas/create", "token", token, "descripcion", descripcion, "profesiones", "3", "ciudad", "16",
                "fechaPublicacion", fecha(0), "fechaCaducidad", fecha(5), "precio", "300", "urgente", "1");
        // Logging in as a worker with profession 3 replaces the client's session, so no guest
        // reset is needed before opening the activity.
        entrar(realizadorNuevo("3, "));
        MainActivity main = abrirMain();
        pulsaGrupo(main, 2);
        View buscador = actual(main).getView();

        filtra(main, buscador, R.id.profesion_search, "Pintor");
        pulsa(buscador, R.id.btnBuscar);
        ListView lista = (ListView) buscador.findViewById(R.id.list_result_search);
        espera(() -> lista.getAdapter() != null);

        assertEquals(descripcion, fila(lista, 0).getDescripcion());
        assertEquals("Sevilla", fila(lista, 0).getCiudad());
        // Other tests' painter tasks may share the results, so each row's profession is checked
        // but not the row count.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) assertTrue(fila(lista, i).getProfesionComa().contains("Pintor"));
        // A click with a null view on position 0 opens the first task, which must land on the
        // offer pager.
        lista.performItemClick(null, 0, 0);
        assertTrue(actual(main) instanceof OfertaPagerFragment);
    }

    @Test
    public void desmarcarLaEntradaElegidaQuitaElFiltro() {
        MainActivity main = abrirMain();
        pulsaGrupo(main, 2);
        View buscador = actual(main).getView();
        // Port Saplaya and Valencia are the last entries of their lists; cities match by name, provinces by id.
        filtra(main, buscador, R.id.provincia_search, "Valencia");
        filtra(main, buscador, R.id.ciudad_search, "Port Saplaya");
        // Ticking the already chosen entry again unticks it and puts the button back to its
        // placeholder.
        pulsa(buscador, R.id.ciudad_search);
        marcaEnDialogo(main, "Port Saplaya");
        assertEquals("Seleccione…", ((Button) buscador.findViewById(R.id.ciudad_search)).getText().toString());
        pulsa(buscador, R.id.provincia_search);
        marcaEnDialogo(main, "Valencia");
        // An unticked province falls back to "Todas" rather than to the city button's placeholder.
        assertEquals("Todas", ((Button) buscador.findViewById(R.id.provincia_search)).getText().toString());
    }

    @Test
    public void laCiudadPideAntesUnaProvincia() {
        MainActivity main = abrirMain();
        pulsaGrupo(main, 2);
        View buscador = actual(main).getView();
        // No waiting on loads here, because the refusal happens before any dialog is built.
        pulsa(buscador, R.id.ciudad_search);
        assertEquals("Debe seleccionar una provincia..", toast());
        // "fragment_edit_name" is the tag of the filter dialogs, also looked up in the last test;
        // null means none was opened.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("fragment_edit_name") == null);
    }

    @Test
    public void otraProvinciaQuitaLaCiudadDeLaAnterior() throws Exception {
        String descripcion = unico("Tapar una gotera ");
        // The task lies in city 16, outside the province of Valencia, so the search can only find
        // it if the Valencia city filter was dropped.
        tareaEn(entrar(clienteNuevo()).getTokenAuth(), descripcion, "2", "16");
        com.galverio.tut.app.utils.helpers.Sesion.newInstance(null).setAutenticado(false);
        MainActivity main = abrirMain();
        pulsaGrupo(main, 2);
        View buscador = actual(main).getView();
        filtra(main, buscador, R.id.provincia_search, "Valencia");
        filtra(main, buscador, R.id.ciudad_search, "Valencia");
        filtra(main, buscador, R.id.provincia_search, "Sevilla");
        assertEquals("Seleccione…", ((Button) buscador.findViewById(R.id.ciudad_search)).getText().toString());
        pulsa(buscador, R.id.btnBuscar);
        espera(() -> buscador.findViewById(R.id.btnBuscar).isEnabled());
        // Sevilla with no city and no profession filter must list the new task first.
        assertEquals(descripcion, fila((ListView) buscador.findViewById(R.id.list_result_search), 0).getDescripcion());
    }

    @Test
    public void alGirarLaPantallaElDialogoDeProvinciasSigueYElige() {
        // A controller is built instead of using abrirMain because recreate needs it.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        pulsaGrupo(app.get(), 2);
        esperaCargas(app.get());
        pulsa(actual(app.get()).getView(), R.id.provincia_search);
        // Rebuilds the activity with the province dialog open, as a rotation does; the dialog has
        // to survive and still write into the new activity's button.
        app.recreate();
        // After recreate, app.get() returns the new activity; references taken earlier point to
        // the destroyed one.
        MainActivity main = app.get();
        esperaCargas(main);
        marcaEnDialogo(main, "Sevilla");
        assertEquals("Sevilla", ((Button) actual(main).getView().findViewById(R.id.provincia_search)).getText().toString());
    }

    @Test
    public void salirDelBuscadorAntesDeQueLleguenSusListasNoRompeLaApp() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        // The user picks a province and leaves before its cities arrive; then the app goes to the
        // background and back, which closes the loader (a user cannot get past it).
        pulsaGrupo(main, 2);
        // The button of the first search screen is kept because the loop below reads its text
        // after a tick is chosen.
        Button provincia = (Button) actual(main).getView().findViewById(R.id.provincia_search);
        esperaCargas(main);
        provincia.performClick();
        espera(() -> main.getSupportFragmentManager().findFragmentByTag("fragment_edit_name") != null);
        View dialogo = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_edit_name")).getView();
        ListView lista = (ListView) dialogo.findViewById(R.id.lista_search);
        // Waits until every adapter entry has its child view, so the loop can find the Valencia
        // row by its text.
        espera(() -> lista.getChildCount() == lista.getAdapter().getCount());
        for (int i = 0; i < lista.getChildCount(); i++) {
            if (MensajeFragmentTest.texto(lista.getChildAt(i), R.id.item_search_name).equals("Valencia")) lista.getChildAt(i).performClick();
        }
        actual(main);
        dialogo.findViewById(R.id.btn_dialog_search_done).performClick();
        // Only up to the dismissal, which takes the province and asks for its cities.
        for (int k = 0; k < 20 && !provincia.getText().toString().equals("Valencia"); k++) shadowOf(Looper.getMainLooper()).runOneTask();
        main.onBackPressed();
        // Pausing and resuming after leaving lets the pending answers arrive at a screen that is
        // gone; the test only needs nothing to throw.
        app.pause().resume();
        esperaCargas(main);

        // The same while the provinces and professions of a newly opened search are on their way.
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.left_drawer);
        // Opens group 2 by a direct drawer click, converting the packed group position to a flat
        // one, so nothing waits for the screen's loads.
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), 2);
        // Runs the fragment transaction now, so the back press right after leaves the search
        // screen itself while its requests are pending.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        app.pause().resume();
        esperaCargas(main);
        assertFalse(actual(main) instanceof ViewSearchFragment);
    }
}
