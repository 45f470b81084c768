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

    static void pulsaGrupo(MainActivity main, int grupo) {
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.left_drawer);
        int pos = menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(grupo));
        menu.performItemClick(null, pos, grupo);
        actual(main);
    }

    static String fecha(int dias) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dias);
        return new SimpleDateFormat("d/M/yyyy", Locale.US).format(c.getTime());
    }

    @Test
    public void elInicioMuestraLasUltimasTareasPublicadas() throws Exception {
        String token = entrar(clienteNuevo()).getTokenAuth();
        String descripcion = unico("Pintar el salón ");
        api("tareas/create", "token", token, "descripcion", descripcion, "profesiones", "1", "codigoPostal", "28001",
                "ciudad", "1", "fechaPublicacion", fecha(0), "fechaCaducidad", fecha(5), "precio", "120", "urgente", "0");
        com.galverio.tut.app.utils.helpers.Sesion.newInstance(null).setAutenticado(false);

        MainActivity main = abrirMain();
        pulsaGrupo(main, 0);
        assertTrue(actual(main) instanceof MainFragment);
        pulsa(main.findViewById(R.id.content_frame), R.id.ver_ultimos_anuncio);
        ListView lista = (ListView) main.findViewById(R.id.lista_tarea_main);
        espera(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
        assertEquals(descripcion, ((Tarea) lista.getAdapter().getItem(0)).getDescripcion());
        AdView banner = (AdView) ((LinearLayout) main.findViewById(R.id.admob)).getChildAt(0);
        assertTrue(banner != null);
    }

    @Test
    public void elMenuSinSesionAbreCadaPantalla() {
        MainActivity main = abrirMain();
        Class<?>[] esperado = {MainFragment.class, ComoFuncionaFragment.class, ViewSearchFragment.class,
                AltaServicioFragment.class, AltaServicioFragment.class, LoginUsuarioFragment.class, AvisoLegalFragment.class};
        for (int grupo = esperado.length - 1; grupo >= 0; grupo--) {
            pulsaGrupo(main, grupo);
            assertEquals(esperado[grupo], actual(main).getClass());
        }
        pulsaGrupo(main, 6);
        main.onBackPressed();
        assertEquals(MainFragment.class, actual(main).getClass());
    }
}
