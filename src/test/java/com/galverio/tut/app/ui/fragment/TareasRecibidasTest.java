/*
 * Drives the screen that lists the tasks offered to a worker, end to end. Each test publishes
 * tasks with a new client's token, logs in as a new worker, opens MainActivity and reads the rows
 * of its ListView. Rows are found by description with fila and brought on screen with vista from
 * TrabajoTest, so every description is made unique. The tests cover ignoring and joining a task,
 * downloading the attached document and opening it when the download completes, opening with
 * arguments as a push would, paging after going back, and the download receiver across pause and
 * stop.
 */
package com.galverio.tut.app.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.google.gson.JsonObject;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

/** The tasks offered to a realizador (menu Realizador / Tareas recibidas). */
public class TareasRecibidasTest extends TrabajoTest {

    /**
     * The cast to TareaRecibidaFragment throws ClassCastException if the menu tap left another
     * screen current, so a wrong menu entry shows up here.
     */
    static ListView abreTareasRecibidas(MainActivity main) {
        pulsaHijo(main, 5, 0);
        return (ListView) ((TareaRecibidaFragment) actual(main)).getView().findViewById(R.id.list_tarea_recibida);
    }

    /** Opens the screen with these arguments, as a push would, and returns its list. */
    static ListView abreConArgumentos(MainActivity main, Bundle argumentos) {
        main.onTareaRecibida(argumentos);
        return (ListView) actual(main).getView().findViewById(R.id.list_tarea_recibida);
    }

    /**
     * Throws if the row has no view with this id or that view is not a TextView.
     */
    static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void elRealizadorIgnoraUnaTareaYParticipaEnOtra() throws Exception {
        String token = entrar(clienteNuevo()).getTokenAuth();
        // Two distinct unique descriptions let fila tell the rows apart even when earlier tests
        // left other tasks on the server.
        String ignorada = unico("Arreglar la persiana "), elegida = unico("Desatascar el fregadero ");
        tarea(token, ignorada);
        // Only the chosen task's reference is kept, to check the offer screen it opens later.
        String ref = tarea(token, elegida).get("ref").getAsString();
        entrar(realizadorNuevo("1, "));
        MainActivity main = abrirMain();
        ListView lista = abreTareasRecibidas(main);
        // Rows are read only once the first task has reached the adapter.
        espera(() -> fila(lista, ignorada) >= 0);

        View fila = vista(lista, fila(lista, ignorada));
        // Both texts follow from the fixed values tarea sends: postcode 28001, price 120.
        assertEquals("LUGAR: Madrid | CP: 28001", texto(fila, R.id.txt_detalle_tarea_recibida));
        assertEquals("Presupuesto cerrado: 120€", texto(fila, R.id.txt_presupuesto_tarea_recibida));
        pulsa(fila, R.id.btn_ignorar_tarea_recibida);
        espera(() -> "Tarea ignorada".equals(toast()));
        // The list is looked up again from the current fragment, because after ignoring, the
        // screen may hold a new view and the old reference could show stale rows.
        ListView nueva = (ListView) actual(main).getView().findViewById(R.id.list_tarea_recibida);
        espera(() -> fila(nueva, elegida) >= 0);
        // -1 means the ignored task is no longer in the adapter.
        assertEquals(-1, fila(nueva, ignorada));

        // Joining a task replaces the list with OfertaPagerFragment, whose header must carry the
        // joined task's reference.
        pulsa(vista(nueva, fila(nueva, elegida)), R.id.btn_participar_tarea_recibida);
        View ficha = ((OfertaPagerFragment) actual(main)).getView();
        espera(() -> ("Referencia: " + ref).equals(texto(ficha, R.id.referencia_tarea)));
        assertTrue(texto(ficha, R.id.descripcion_tarea).endsWith(".- " + elegida));
    }

    @Test
    public void elRealizadorDescargaYAbreElDocumentoDeLaTarea() throws Exception {
        String token = entrar(clienteNuevo()).getTokenAuth();
        String descripcion = unico("Reformar el baño ");
        // This task is sent with urgente 1 and an empty price, which is why the row below shows
        // the urgent mark and "Presupuesto abierto".
        String id = tareaConDocumento(token, descripcion, "plano.png").get("id").getAsString();
        // The attachment URL is read back from the API so the download request can be compared
        // with it.
        String url = api("tareas/get", "token", token, "id", id).getAsJsonObject("result").get("adjunto").getAsString();
        entrar(realizadorNuevo("1, "));
        MainActivity main = abrirMain();
        ListView lista = abreTareasRecibidas(main);
        espera(() -> fila(lista, descripcion) >= 0);

        View fila = vista(lista, fila(lista, descripcion));
        assertEquals(View.VISIBLE, fila.findViewById(R.id.urgente_tarea).getVisibility());
        assertEquals("Presupuesto abierto", texto(fila, R.id.txt_presupuesto_tarea_recibida));
        pulsa(fila, R.id.btn_documento_tarea_recibida);
        // The Robolectric DownloadManager shadow records enqueued requests, so exactly one request
        // for this URL proves the button enqueued the document once.
        ShadowDownloadManager descargas = shadowOf((DownloadManager) main.getSystemService(DownloadManager.class));
        assertEquals(1, descargas.getRequestCount());
        assertEquals(Uri.parse(url), shadowOf(descargas.getRequest(0)).getUri());

        // The completion broadcast is what makes the screen start a viewer for the downloaded
        // file.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        actual(main);
        Intent abrir = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abrir.getAction());
        // The expected path is the external storage directory plus tut_files and the URL's last
        // segment; for example, a URL ending in /plano.png gives tut_files/plano.png.
        File esperado = new File(Environment.getExternalStorageDirectory(), "tut_files/" + Uri.parse(url).getLastPathSegment());
        assertEquals(Uri.fromFile(esperado), abrir.getData());
        assertEquals("image/png", abrir.getType());
    }

    @Test
    public void conUnaTareaOSuReferenciaEnLosArgumentosMuestraSoloEsaTarea() throws Exception {
        String token = entrar(clienteNuevo()).getTokenAuth();
        String una = unico("Pintar la valla "), otra = unico("Cambiar el grifo ");
        String ref = tarea(token, una).get("ref").getAsString();
        tarea(token, otra);
        entrar(realizadorNuevo("1, "));
        MainActivity main = abrirMain();
        // Passing only a reference makes the screen load that task, so the list ends with exactly
        // one row.
        Bundle porReferencia = new Bundle();
        porReferencia.putString("tarea_ref", ref);
        ListView lista = abreConArgumentos(main, porReferencia);
        espera(() -> fila(lista, una) == 0);
        assertEquals(1, lista.getAdapter().getCount());

        // A Tarea passed whole is checked without waiting, so it must be shown at once without a
        // server load.
        Tarea tarea = new Tarea();
        tarea.setDescripcion(otra);
        Bundle conTarea = new Bundle();
        conTarea.putSerializable("task", tarea);
        ListView sola = abreConArgumentos(main, conTarea);
        assertEquals(0, fila(sola, otra));
        assertEquals(1, sola.getAdapter().getCount());

        // Leaving before the task arrives.
        main.onTareaRecibida(porReferencia);
        // Pending transactions are run so the screen exists before back is pressed.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        sinLlamadas();
    }

    @Test
    public void deVueltaALaListaSiguenLlegandoPaginas() throws Exception {
        String token = entrar(clienteNuevo()).getTokenAuth();
        // Thirty tasks make sure the worker has more tasks than one page holds, which the
        // assertion below depends on.
        for (int i = 0; i < 30; i++) tarea(token, unico("Limpiar el trastero "));
        String obrero = realizadorNuevo("1, ");
        // The total comes from the API's num_results for this worker, the count the list must
        // finally reach.
        int total = api("tareas/get-by-proveedor", "token", entrar(obrero).getTokenAuth()).get("num_results").getAsInt();
        MainActivity main = abrirMain();
        ListView lista = abreTareasRecibidas(main);
        esperaCargas(main);
        assertTrue(lista.getAdapter().getCount() < total);
        // Leaving for the offer screen and pressing back checks that paging still works on the
        // screen that comes back.
        pulsa(vista(lista, 0), R.id.btn_participar_tarea_recibida);
        esperaCargas(main);
        main.onBackPressed();
        ListView vuelta = (ListView) actual(main).getView().findViewById(R.id.list_tarea_recibida);
        espera(() -> {
            // Each check scrolls by a full height so the list keeps asking for more pages until
            // the adapter holds every task.
            vuelta.scrollListBy(vuelta.getHeight());
            return vuelta.getAdapter().getCount() == total;
        });
    }

    @Test
    public void unaPausaSinParadaNoDejaOtroReceptorDeDescargas() throws Exception {
        entrar(realizadorNuevo("1, "));
        // An ActivityController lets the test step the lifecycle by hand instead of going through
        // abrirMain.
        ActivityController<MainActivity> control = Robolectric.buildActivity(MainActivity.class).setup();
        abreTareasRecibidas(control.get());
        esperaCargas(control.get());
        // After pause, resume, pause and stop, no receiver for ACTION_DOWNLOAD_COMPLETE may still
        // be registered with the application, however many times the screen resumed.
        control.pause().resume().pause().stop();
        Intent descarga = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(descarga).size());
    }
}
