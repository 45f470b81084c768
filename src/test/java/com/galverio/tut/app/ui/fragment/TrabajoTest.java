/*
 * Shared helpers for the worker tests. tarea and tareaConDocumento publish a client's task, with
 * dates from fecha. fila and vista find a task row and scroll it into view, marcaEnDialogo ticks
 * entries in the selection dialog, and eligeImagen and eligeArchivo answer the app's file picker
 * with a file written to external storage. tareaConDocumento builds its multipart body by hand and
 * posts it over HttpURLConnection instead of going through api. The UI helpers expect the activity
 * to already show the screen, dialog or picker request they read.
 */
package com.galverio.tut.app.ui.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;

import org.robolectric.shadows.ShadowActivity;

/** Helpers of the realizador (worker) tests: setup tasks, the drawer menu, a picked image. */
public abstract class TrabajoTest extends AppTest {

    /** A real 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    /**
     * Returns the date that many days from today as d/M/yyyy, with no zero padding; fecha(0) is
     * today and fecha(5) is five days later. Locale.US keeps the digits the same whatever the
     * device locale.
     */
    static String fecha(int dias) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dias);
        return new SimpleDateFormat("d/M/yyyy", Locale.US).format(c.getTime());
    }

    /** Publishes a task of the client (Madrid 28001, profession 1, 120 €) and returns {msg, ref, id}. */
    static JsonObject tarea(String tokenCliente, String descripcion) throws Exception {
        // Sends profession 1, city 1, price 120 and not urgent, with the task expiring in five
        // days; only the "result" object of the answer is returned.
        return api("tareas/create", "token", tokenCliente, "descripcion", descripcion, "profesiones", "1",
                "codigoPostal", "28001", "ciudad", "1", "fechaPublicacion", fecha(0), "fechaCaducidad", fecha(5),
                "precio", "120", "urgente", "0").getAsJsonObject("result");
    }

    /** The same task with a document, sent as multipart as the app does. */
    static JsonObject tareaConDocumento(String tokenCliente, String descripcion, String nombre) throws Exception {
        // nanoTime makes the boundary different on each call, so it is unlikely to occur inside a
        // field value.
        String b = "----tut" + System.nanoTime();
        StringBuilder sb = new StringBuilder();
        String[] campos = {"token", tokenCliente, "descripcion", descripcion, "profesiones", "1", "codigoPostal", "28001",
                "ciudad", "1", "fechaPublicacion", fecha(0), "fechaCaducidad", fecha(5), "precio", "", "urgente", "1"};
        // campos holds name and value pairs, so the loop steps by two. Unlike tarea, the price is
        // empty and urgente is 1.
        for (int i = 0; i < campos.length; i += 2) {
            sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(campos[i])
                    .append("\"\r\n\r\n").append(campos[i + 1]).append("\r\n");
        }
        // The file part's header ends with a blank line; the raw PNG bytes are written after it.
        sb.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"adjunto\"; filename=\"")
                .append(nombre).append("\"\r\nContent-Type: image/png\r\n\r\n");
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.service.example/api/tareas/create").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        // Order matters: the text parts, then the image bytes, then the closing boundary with its
        // trailing "--".
        try (OutputStream out = c.getOutputStream()) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.write(PNG);
            out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws IOException here on an HTTP error status, so a rejected upload
        // fails the test instead of returning JSON.
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("result");
        }
    }

    static byte[] descarga(String url) throws Exception {
        // Reads the whole response body into memory.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }



    /** Taps the entries with these names in the open selection dialog and closes it. */
    static void marcaEnDialogo(MainActivity main, String... nombres) {
        // The dialog is looked up by the tag "fragment_edit_name" once it has been added.
        espera(() -> main.getSupportFragmentManager().findFragmentByTag("fragment_edit_name") != null);
        DialogFragment dialogo = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        ListView lista = (ListView) dialogo.getView().findViewById(R.id.lista_search);
        // The loop below visits child views only, so it waits until every adapter item has a row
        // laid out.
        espera(() -> lista.getChildCount() == lista.getAdapter().getCount());
        for (int i = 0; i < lista.getChildCount(); i++) {
            View fila = lista.getChildAt(i);
            // Names must match the row text exactly; every row whose text is in nombres is
            // clicked.
            if (Arrays.asList(nombres).contains(((TextView) fila.findViewById(R.id.item_search_name)).getText().toString())) {
                fila.performClick();
            }
        }
        actual(main);
        pulsa(dialogo.getView(), R.id.btn_dialog_search_done);
    }

    /** Position of the task with this description in a list of tasks, -1 if absent. */
    static int fila(ListView lista, String descripcion) {
        // The null check makes the result -1 before the list gets an adapter. Items are cast to
        // Tarea, so this works only on task lists.
        for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
            if (descripcion.equals(((Tarea) lista.getAdapter().getItem(i)).getDescripcion())) return i;
        }
        return -1;
    }

    /** The row view of a list position, scrolled to as a user drags the list (every row on the way is laid out). */
    static View vista(ListView lista, int posicion) {
        espera(() -> lista.getChildCount() > 0);
        // Scrolls a third of the list height per step, up if the position lies above the first
        // visible row and down otherwise. It idles the main looper after each step so the rows are
        // laid out, and gives up after 100 steps.
        for (int paso = 0; paso < 100 && (posicion < lista.getFirstVisiblePosition() || posicion > lista.getLastVisiblePosition()); paso++) {
            lista.scrollListBy((posicion < lista.getFirstVisiblePosition() ? -1 : 1) * lista.getHeight() / 3);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if 100 steps did not bring the row into view.
        assertTrue("fila " + posicion + " a la vista", posicion >= lista.getFirstVisiblePosition() && posicion <= lista.getLastVisiblePosition());
        // Child views are indexed from the first visible row; position 12 with first visible 9
        // gives child 3.
        return lista.getChildAt(posicion - lista.getFirstVisiblePosition());
    }


    /** Writes a real image and returns it from the gallery the app has just opened. */
    static File eligeImagen(MainActivity main) throws Exception {
        return eligeArchivo(main, unico("foto") + ".png", PNG);
    }

    /**
     * Writes the file to external storage, then answers the app's latest startActivityForResult
     * with RESULT_OK and the file's URI. The app must already have started that request.
     */
    static File eligeArchivo(MainActivity main, String nombre, byte[] contenido) throws Exception {
        File archivo = new File(Environment.getExternalStorageDirectory(), nombre);
        Files.write(archivo.toPath(), contenido);
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(archivo)));
        actual(main);
        return archivo;
    }
}
