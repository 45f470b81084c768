/*
 * Walks MainActivity's drawer as a visitor, a client, a worker and a user with both roles,
 * asserting which fragment each entry shows. It also checks the home list of latest tasks, the
 * information screens and the terms dialog. recorreMenu takes one row per drawer group: a single
 * class means tapping the group, and several classes mean tapping each child. concat builds those
 * tables from shared pieces, and tasks are created through the API before the screen opens.
 */
package com.galverio.tut.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.fragment.AltaServicioFragment;
import com.galverio.tut.app.ui.fragment.AnuncioPublicadoFragment;
import com.galverio.tut.app.ui.fragment.BandejaEntradaFragment;
import com.galverio.tut.app.ui.fragment.DialogConfirmFragment;
import com.galverio.tut.app.ui.fragment.DialogTerminoCondicionFragment;
import com.galverio.tut.app.ui.fragment.GestionarPropuestasFragment;
import com.galverio.tut.app.ui.fragment.MenuRolFragment;
import com.galverio.tut.app.ui.fragment.OfertaRecibidaFragment;
import com.galverio.tut.app.ui.fragment.PublicarTareaFragment;
import com.galverio.tut.app.ui.fragment.RegistroRealizadorFragment;
import com.galverio.tut.app.ui.fragment.RegistroUsuarioFragment;
import com.galverio.tut.app.ui.fragment.TareaRecibidaFragment;
import com.galverio.tut.app.ui.fragment.AvisoLegalFragment;
import com.galverio.tut.app.ui.fragment.ComoFuncionaFragment;
import com.galverio.tut.app.ui.fragment.LoginUsuarioFragment;
import com.galverio.tut.app.ui.fragment.MainFragment;
import com.galverio.tut.app.ui.fragment.ViewSearchFragment;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;

/** MainActivity: the home with the latest tasks, the drawer menu, the banner. */
public class MainActivityTest extends AppTest {

    /** Taps a drawer group and waits for the screen's own loads, as a user waits for the loader. */
    static void abreGrupo(MainActivity main, int grupo) {
        pulsaGrupo(main, grupo);
        esperaCargas(main);
    }

    /** Opens each visible entry (a group, or each child of an expandable group) and checks the screen. */
    private static void recorreMenu(MainActivity main, Object[][] entradas) {
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.left_drawer);
        // The table must have exactly one row per group, so a drawer with a group added or missing
        // fails before any tap.
        assertEquals(entradas.length, menu.getExpandableListAdapter().getGroupCount());
        // Visits groups from last to first, and inside an expandable group visits children from
        // last to first; a one-class row opens the group itself instead of a child.
        for (int grupo = entradas.length - 1; grupo >= 0; grupo--) {
            Object[] pantallas = entradas[grupo];
            if (pantallas.length == 1) {
                abreGrupo(main, grupo);
            }
            for (int hijo = pantallas.length - 1; hijo >= 0; hijo--) {
                if (pantallas.length > 1) {
                    pulsaHijo(main, grupo, hijo);
                    esperaCargas(main);
                }
                // The confirmation entry shows a dialog instead of replacing the content, so it is
                // found by tag and dismissed, and the next tap starts from the screen beneath.
                if (pantallas[hijo] == DialogConfirmFragment.class) {
                    assertTrue(main.getSupportFragmentManager().findFragmentByTag("CONFIRMACION_DIALOG") instanceof DialogConfirmFragment);
                    ((DialogConfirmFragment) main.getSupportFragmentManager().findFragmentByTag("CONFIRMACION_DIALOG")).dismiss();
                } else {
                    assertEquals("grupo " + grupo + " hijo " + hijo, pantallas[hijo], actual(main).getClass());
                }
            }
        }
    }

    @Test
    public void elMenuDeCadaRolAbreSusPantallas() throws Exception {
        // For a client the table is the four shared groups, the expandable client group with three
        // children, one worker sign-up entry, then registration, log-out confirmation and legal
        // notice: 4 + 2 + 3 = 9 groups.
        Object[] ofertante = {PublicarTareaFragment.class, OfertaRecibidaFragment.class, AnuncioPublicadoFragment.class};
        Object[] realizador = {TareaRecibidaFragment.class, GestionarPropuestasFragment.class, RegistroRealizadorFragment.class};
        Object[][] comunes = {{MenuRolFragment.class}, {ComoFuncionaFragment.class}, {ViewSearchFragment.class},
                {BandejaEntradaFragment.class}};
        Object[][] fin = {{RegistroUsuarioFragment.class}, {DialogConfirmFragment.class}, {AvisoLegalFragment.class}};

        entrar(clienteNuevo());
        MainActivity main = abrirMain();
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.left_drawer);
        // The drawer opens with the user's own role group already expanded: group 4 for this
        // client, group 5 for the worker below.
        assertTrue(menu.isGroupExpanded(4));
        recorreMenu(main, concat(comunes, new Object[][]{ofertante, {RegistroRealizadorFragment.class}}, fin));

        entrar(realizadorNuevo("1, "));
        main = abrirMain();
        menu = (ExpandableListView) main.findViewById(R.id.left_drawer);
        assertTrue(menu.isGroupExpanded(5));
        // For a worker, group 4 is a confirmation dialog and group 5 holds the worker screens.
        recorreMenu(main, concat(comunes, new Object[][]{{DialogConfirmFragment.class}, realizador}, fin));

        String ambos = realizadorNuevo("1, ");
        String token = entrar(ambos).getTokenAuth();
        // The client role is added through the API, and logging in again afterwards refreshes the
        // session so the drawer is built with both roles.
        api("usuarios/add-rol-cliente", "token", token, "actual_password", com.galverio.tut.app.utils.helpers.Cryptor.encryp(CLAVE));
        entrar(ambos);
        main = abrirMain();
        // With both roles there are seven groups before the shared tail, and each role group's
        // first child shows MenuRolFragment.
        Object[][] todos = {{MenuRolFragment.class}, {ComoFuncionaFragment.class}, {ViewSearchFragment.class},
                {ViewSearchFragment.class}, {BandejaEntradaFragment.class},
                {MenuRolFragment.class, PublicarTareaFragment.class, OfertaRecibidaFragment.class, AnuncioPublicadoFragment.class},
                {MenuRolFragment.class, TareaRecibidaFragment.class, GestionarPropuestasFragment.class, RegistroRealizadorFragment.class}};
        recorreMenu(main, concat(todos, fin));
    }

    @Test
    public void lasPantallasInformativasYLosTerminos() {
        MainActivity main = abrirMain();
        // Without a session, the home's own button opens the how-it-works screen, and back returns
        // there before group 6 opens the legal notice.
        pulsa(main.findViewById(R.id.content_frame), R.id.funcion_tut);
        assertTrue(actual(main) instanceof ComoFuncionaFragment);
        main.onBackPressed();
        abreGrupo(main, 6);
        assertTrue(actual(main) instanceof AvisoLegalFragment);

        // Group 3 for a visitor is the service sign-up screen, whose manual button leads to user
        // registration.
        abreGrupo(main, 3);
        pulsa(actual(main).getView(), R.id.btn_registro_manual);
        assertTrue(actual(main) instanceof RegistroUsuarioFragment);
        pulsa(actual(main).getView(), R.id.text_termino_condicion);
        android.support.v4.app.DialogFragment terminos = (android.support.v4.app.DialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("dialogAvisoLegal");
        assertTrue(terminos instanceof DialogTerminoCondicionFragment && terminos.getDialog().isShowing());
        // Closing the terms dialog removes its fragment and leaves the registration form in place.
        pulsa(terminos.getDialog().findViewById(android.R.id.content), R.id.btn_cerrar_termino_condicion);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialogAvisoLegal") == null);
        assertTrue(actual(main) instanceof RegistroUsuarioFragment);
    }

    /**
     * Appends the rows of every part in order into one array; the row arrays themselves are
     * shared, not copied.
     */
    private static Object[][] concat(Object[][]... partes) {
        java.util.List<Object[]> l = new java.util.ArrayList<>();
        for (Object[][] p : partes) java.util.Collections.addAll(l, p);
        return l.toArray(new Object[0][]);
    }

    /**
     * Adds dias to today's date and formats it with day and month unpadded, the form sent to the
     * task-creation call.
     */
    static String fecha(int dias) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dias);
        return new SimpleDateFormat("d/M/yyyy", Locale.US).format(c.getTime());
    }

    @Test
    public void elInicioMuestraLasUltimasTareasPublicadas() throws Exception {
        String token = entrar(clienteNuevo()).getTokenAuth();
        String descripcion = unico("Pintar el salón ");
        // Five or more rows make the list count its first page as arrived.
        for (int i = 0; i < 5; i++) {
            api("tareas/create", "token", token, "descripcion", descripcion, "profesiones", "1", "codigoPostal", "28001",
                    "ciudad", "1", "fechaPublicacion", fecha(0), "fechaCaducidad", fecha(5), "precio", "120", "urgente", "0");
        }
        // Marks the stored session as not authenticated, so the activity opens with the visitor
        // drawer, whose group 0 is MainFragment.
        com.galverio.tut.app.utils.helpers.Sesion.newInstance(null).setAutenticado(false);

        MainActivity main = abrirMain();
        abreGrupo(main, 0);
        assertTrue(actual(main) instanceof MainFragment);
        pulsa(main.findViewById(R.id.content_frame), R.id.ver_ultimos_anuncio);
        ListView lista = (ListView) main.findViewById(R.id.lista_tarea_main);
        // The list fills after a server call, so the test waits for a first row; the newest task
        // is expected first.
        espera(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
        assertEquals(descripcion, ((Tarea) lista.getAdapter().getItem(0)).getDescripcion());
        // Back from another screen the home lists the latest tasks again, from the first page.
        pulsa(main.findViewById(R.id.content_frame), R.id.funcion_tut);
        main.onBackPressed();
        // The list is looked up again because returning rebuilds the home screen with a new
        // ListView.
        ListView otra = (ListView) main.findViewById(R.id.lista_tarea_main);
        espera(() -> otra.getAdapter() != null && otra.getAdapter().getCount() > 0);
        assertEquals(descripcion, ((Tarea) otra.getAdapter().getItem(0)).getDescripcion());
        AdView banner = (AdView) ((LinearLayout) main.findViewById(R.id.admob)).getChildAt(0);
        assertTrue(banner != null);
    }

    @Test
    public void elMenuSinSesionAbreCadaPantalla() {
        MainActivity main = abrirMain();
        // Visitor drawer by group: groups 3 and 4 both open AltaServicioFragment, and group 5
        // opens login.
        Class<?>[] esperado = {MainFragment.class, ComoFuncionaFragment.class, ViewSearchFragment.class,
                AltaServicioFragment.class, AltaServicioFragment.class, LoginUsuarioFragment.class, AvisoLegalFragment.class};
        for (int grupo = esperado.length - 1; grupo >= 0; grupo--) {
            abreGrupo(main, grupo);
            assertEquals(esperado[grupo], actual(main).getClass());
        }
        // The loop ends on group 0, so back from the legal notice returns to the home.
        abreGrupo(main, 6);
        main.onBackPressed();
        assertEquals(MainFragment.class, actual(main).getClass());
    }
}
