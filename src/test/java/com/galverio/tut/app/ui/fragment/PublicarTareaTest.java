/*
 * Drives the task-publishing form inside MainActivity under Robolectric and then checks, through
 * the `api` helper, what was stored. The static helpers wrap one form step each: finding the
 * content frame, waiting for a tagged dialog, ticking rows in the search dialog, typing the postal
 * code and waiting for its city, confirming a date, and answering the gallery pick. The tests
 * chain these helpers in the order the form needs. The postal code lookup has to show the city
 * before professions are picked, and a file can only be attached after the attach button has
 * started its ACTION_PICK request. Further tests cover validation messages, leaving screens while
 * calls are pending, recreating the activity with the date picker open, and how the download
 * receiver is registered across pause and stop.
 */
package com.galverio.tut.app.ui.fragment;

import static com.galverio.tut.app.ui.fragment.OfertasRecibidasTest.sale;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.StrucListSearch;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Publishing a task with PublicarTareaFragment. */
public class PublicarTareaTest extends AppTest {

    /**
     * Every form view is looked up under this frame, which holds the fragment currently shown.
     */
    static View raiz(MainActivity main) {
        return main.findViewById(R.id.content_frame);
    }

    static DialogFragment dialogo(MainActivity main, String tag) {
        // Showing a DialogFragment commits a transaction that completes later, so the helper polls
        // until the tag appears before reading it. The cast assumes the tagged fragment is a
        // DialogFragment.
        espera(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Ticks the named rows of the open search dialog and closes it with its button. */
    static void elige(MainActivity main, String... nombres) {
        // Reads the dialog's view only after `dialogo` has seen it added, so `getView` is called
        // on a dialog that is already on screen.
        View d = dialogo(main, "fragment_edit_name").getView();
        ListView lista = (ListView) d.findViewById(R.id.lista_search);
        for (String nombre : nombres) {
            // The search restarts at row 0 for every name. Each name must be present in the
            // adapter, because the loop has no bound of its own.
            int pos = 0;
            while (!nombre.equals(((StrucListSearch) lista.getAdapter().getItem(pos)).getNombre())) pos++;
            // A row on screen is the child at its offset from the first visible row. For example,
            // position 7 with first visible 5 is child 2. A row that is off screen gets a fresh
            // view from the adapter so it can still be clicked.
            View fila = lista.getChildAt(pos - lista.getFirstVisiblePosition());
            if (fila == null) fila = lista.getAdapter().getView(pos, null, lista);
            fila.performClick();
            // Runs the click's queued work before the next name is ticked.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The done button closes the dialog, and the form then shows the ticked names (for example
        // "Fontanero, Electricista").
        pulsa(d, R.id.btn_dialog_search_done);
    }

    /** Fills description, postal code 28001 (its city preselected) and the professions. */
    static void rellena(MainActivity main, String descripcion, String... profesiones) {
        View v = raiz(main);
        escribe(v, R.id.et_descripcion_tarea, descripcion);
        // Typing the five-character code starts the city lookup.
        escribe(v, R.id.et_codigo_postal_tarea, "28001");
        TextView ciudad = (TextView) v.findViewById(R.id.btn_ciudad_tarea);
        // The city button reads "Madrid" only once the lookup has answered, so the professions
        // dialog opens after it.
        espera(() -> "Madrid".equals(ciudad.getText().toString()));
        pulsa(v, R.id.btn_profesion_tarea);
        elige(main, profesiones);
    }

    /** Sets the expiry date `dias` days from today with the date picker and returns it. */
    static Calendar eligeFecha(MainActivity main, int dias) {
        Calendar c = Calendar.getInstance();
        // `add` rolls over month and year ends. For example, 25 January plus 9 days gives 3
        // February.
        c.add(Calendar.DAY_OF_MONTH, dias);
        pulsa(raiz(main), R.id.dia_datepicker_publicar);
        DatePickerDialog fecha = (DatePickerDialog) dialogo(main, "timePicker").getDialog();
        // Sets the picker and confirms with the positive button. The later idle lets the form's
        // date listener update the day and month fields before the caller compares them.
        fecha.getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        fecha.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The returned Calendar holds today's time of day, so callers compare only its date
        // fields.
        return c;
    }

    /** Picks a file in the gallery the form opened. */
    static void galeria(MainActivity main, File fichero) {
        // Consumes the request the attach button started, checks that it is a pick, and answers it
        // with RESULT_OK and a file Uri, as a gallery would.
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pedido.intent.getAction());
        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(fichero)));
    }

    static File fichero(Context contexto, String nombre, int tam) throws Exception {
        // The file goes into the app's cache directory and is overwritten if it already exists.
        File f = new File(contexto.getCacheDir(), nombre);
        byte[] bytes = new byte[tam];
        // Bytes cycle through 0..255 (the cast wraps at 256), so a byte-wise comparison after a
        // download catches any changed position.
        for (int i = 0; i < tam; i++) bytes[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(bytes); }
        return f;
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** POST to the replacement server with the pairs in the query and one file part (own setup data). */
    static JsonObject sube(String ruta, String campo, File f, String... pares) throws Exception {
        // `pares` alternates name and value and must have an even length. Each value is
        // URL-encoded as UTF-8, and the query is left with a trailing '&', or a bare '?' when
        // there are no pairs.
        StringBuilder url = new StringBuilder("http://www.service.example/api/").append(ruta).append('?');
        for (int i = 0; i < pares.length; i += 2) url.append(pares[i]).append('=').append(URLEncoder.encode(pares[i + 1], "UTF-8")).append('&');
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        c.setDoOutput(true);
        // The fixed boundary "limite" is reused by the part header written below and by the
        // closing marker.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=limite");
        try (OutputStream out = c.getOutputStream()) {
            // Writes a single part header naming the form field, the file name, and a content type
            // guessed from the file's extension.
            out.write(("--limite\r\nContent-Disposition: form-data; name=\"" + campo + "\"; filename=\"" + f.getName()
                    + "\"\r\nContent-Type: " + URLConnection.guessContentTypeFromName(f.getName()) + "\r\n\r\n").getBytes("UTF-8"));
            out.write(Files.readAllBytes(f.toPath()));
            // The closing boundary carries the trailing "--" that ends the multipart body.
            out.write("\r\n--limite--\r\n".getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            // HttpURLConnection throws on an error status here, so only a successful reply is
            // parsed, and it must be a JSON object.
            return JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
        }
    }

    static byte[] descarga(String url) throws Exception {
        // Reads the whole body into memory. It is used to compare an attachment's bytes with the
        // local file.
        try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
    }

    @Test
    public void publicaUnaTareaConAdjunto() throws Exception {
        // Logs in a fresh client before the activity opens, so the form publishes directly and the
        // token can later read this client's tasks.
        String token = entrar(clienteNuevo()).getTokenAuth();
        MainActivity main = abrirMain();
        pulsa(raiz(main), R.id.btn_menu_publicar_tarea);
        assertTrue(actual(main) instanceof PublicarTareaFragment);
        View v = raiz(main);
        String descripcion = unico("Arreglar el enchufe ");
        rellena(main, descripcion, "Fontanero", "Electricista");
        // The profession button joins the picked names with ", " in the order they were ticked.
        assertEquals("Fontanero, Electricista", texto(v, R.id.btn_profesion_tarea));
        escribe(v, R.id.et_monto_publicar, "150");
        pulsa(v, R.id.radio_prioridad_urgente);

        Calendar c = eligeFecha(main, 9);
        // The day field shows only the day of the month, without padding, for example "9" rather
        // than "09".
        assertEquals(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), texto(v, R.id.dia_datepicker_publicar));

        // 3000 bytes is well under the size limit tested elsewhere, and the ".png" extension gives
        // it an image type.
        File imagen = fichero(main, "enchufe.png", 3000);
        pulsa(v, R.id.btn_adjuntar_publicar_tarea);
        galeria(main, imagen);
        assertEquals("enchufe.png", texto(v, R.id.et_file_publicar));

        pulsa(v, R.id.btn_publicar_tarea);
        espera(() -> main.getString(R.string.mensaje_tarea_publicada).equals(toast()));
        // After the success toast, the form is replaced by the role menu.
        assertTrue(actual(main) instanceof MenuRolFragment);

        // A new client has only this one task, so the first entry of the "data" object is the task
        // just published.
        JsonObject t = api("tareas/get-by-cliente", "token", token).getAsJsonObject("data")
                .entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals(descripcion, t.get("descripcion").getAsString());
        assertEquals("Madrid", t.get("ciudad").getAsString());
        // Professions are stored as a JSON array of names in the order they were ticked.
        assertEquals("[\"Fontanero\",\"Electricista\"]", t.get("profesiones").toString());
        assertEquals("150", t.get("precio").getAsString());
        // The urgent priority radio is stored as 1.
        assertEquals(1, t.get("urgente").getAsInt());
        assertEquals(AnunciosPublicadosTest.fechaDmy(9), t.get("fechaCaducidad").getAsString());
        // The stored attachment is downloaded and compared byte for byte with the file that was
        // picked.
        assertArrayEquals(Files.readAllBytes(imagen.toPath()), descarga(t.get("adjunto").getAsString()));
    }

    @Test
    public void unInvitadoPublicaAlIniciarSesion() throws Exception {
        String cliente = clienteNuevo();
        MainActivity main = abrirMain();
        pulsa(raiz(main), R.id.img_publica);
        String descripcion = unico("Pintar la valla ");
        rellena(main, descripcion, "Pintor");
        // An open budget leaves the amount empty, and this is stored as an empty price.
        pulsa(raiz(main), R.id.radio_presupuesto_abierto);
        pulsa(raiz(main), R.id.btn_publicar_tarea);
        // Without a session, the form leads to AltaServicioFragment instead of publishing.
        assertTrue(actual(main) instanceof AltaServicioFragment);

        pulsa(raiz(main), R.id.btn_login);
        assertTrue(actual(main) instanceof LoginUsuarioFragment);
        escribe(raiz(main), R.id.txt_user_login, cliente);
        escribe(raiz(main), R.id.txt_password_login, CLAVE);
        pulsa(raiz(main), R.id.btn_iniciar_sesion);
        espera(() -> main.getString(R.string.mensaje_tarea_publicada).equals(toast()));
        // The same login both authenticates the activity and sends the pending task.
        assertTrue(main.isAutenticado());
        assertTrue(actual(main) instanceof MenuRolFragment);

        String token = entrar(cliente).getTokenAuth();
        JsonObject t = api("tareas/get-by-cliente", "token", token).getAsJsonObject("data")
                .entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals(descripcion, t.get("descripcion").getAsString());
        assertEquals("", t.get("precio").getAsString());
    }

    @Test
    public void elFormularioAvisaDeLoQueFalta() throws Exception {
        entrar(clienteNuevo());
        MainActivity main = abrirMain();
        pulsa(raiz(main), R.id.btn_menu_publicar_tarea);
        View v = raiz(main);
        pulsa(v, R.id.btn_publicar_tarea);
        // An empty submit lists every missing field in one toast, one line each, each ending in
        // "\n".
        assertEquals("Debe describir la tarea.\nDebe seleccionar una población.\nDebe seleccionar al menos una profesión.\n"
                + "Debe establecer el precio por el cual pagaría por esa tarea.\n", toast());

        String cpMal = main.getString(R.string.mensaje_form_cp);
        // Searching with no postal code typed shows the postal code message straight away.
        pulsa(v, R.id.btn_buscar_ciudad_publica_tarea);
        assertEquals(cpMal, toast());
        // The toast is reset so that the wait below can only be met by a new toast from the lookup
        // of 99999.
        ShadowToast.reset();
        escribe(v, R.id.et_codigo_postal_tarea, "99999");
        // An unknown postal code ends with the same postal code message.
        espera(() -> cpMal.equals(toast()));

        // An open budget clears and locks the amount and no longer asks for it.
        escribe(v, R.id.et_monto_publicar, "40");
        // The open budget clears the 40 that was typed and disables the field.
        pulsa(v, R.id.radio_presupuesto_abierto);
        assertEquals("", texto(v, R.id.et_monto_publicar));
        assertFalse(v.findViewById(R.id.et_monto_publicar).isEnabled());
        escribe(v, R.id.et_descripcion_tarea, "Cambiar la cerradura");
        escribe(v, R.id.et_codigo_postal_tarea, "28013");
        espera(() -> "Madrid".equals(texto(v, R.id.btn_ciudad_tarea)));
        pulsa(v, R.id.btn_publicar_tarea);
        // With description, city, and open budget set, only the profession line is left.
        assertEquals("Debe seleccionar al menos una profesión.\n", toast());

        // Attachments: too heavy is refused with a message, an unknown type silently.
        pulsa(v, R.id.btn_adjuntar_publicar_tarea);
        // 2_097_153 bytes is one byte over 2 MiB. It is refused with the heavy-image toast and the
        // field stays empty.
        galeria(main, fichero(main, "grande.png", 2_097_153));
        assertEquals(main.getString(R.string.imagen_pesada), toast());
        assertEquals("", texto(v, R.id.et_file_publicar));
        pulsa(v, R.id.btn_adjuntar_publicar_tarea);
        // Exactly 2_097_152 bytes is accepted, which makes the limit inclusive.
        galeria(main, fichero(main, "cerradura.jpg", 2_097_152));
        assertEquals("cerradura.jpg", texto(v, R.id.et_file_publicar));
        pulsa(v, R.id.btn_adjuntar_publicar_tarea);
        galeria(main, fichero(main, "notas.qqq", 10));
        // The unknown type clears the name that was accepted just before, so the field ends empty.
        assertEquals("", texto(v, R.id.et_file_publicar));
    }

    /** Opens the form and returns at once, with the profession catalog still on its way. */
    static void abreFormulario(MainActivity main) {
        // Clicks without any waiting helper and runs the pending transaction, so the form exists
        // while its loads are still under way.
        raiz(main).findViewById(R.id.btn_menu_publicar_tarea).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void lasProfesionesPedidasAntesDeLlegarSeEligenVariasYSalirNoRompe() throws Exception {
        entrar(clienteNuevo());
        // The controller is kept so that the activity can be destroyed explicitly at the end.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        abreFormulario(main);
        // Starts a postal code lookup that is left running when the screen is left on the next
        // line.
        escribe(raiz(main), R.id.et_codigo_postal_tarea, "99999");
        sale(main);

        abreFormulario(main);
        // The professions dialog is opened while the catalog may still be loading. `elige` then
        // waits for the dialog and ticks two rows.
        raiz(main).findViewById(R.id.btn_profesion_tarea).performClick();
        elige(main, "Fontanero", "Electricista");
        assertEquals("Fontanero, Electricista", texto(raiz(main), R.id.btn_profesion_tarea));
        sinLlamadas();
        // Destroying the activity ends the loaders of the screens left behind.
        c.pause().stop().destroy(); // the loaders of the left screens go with it
    }

    @Test
    public void elCalendarioMuestraEneroYSigueTrasGirar() throws Exception {
        entrar(clienteNuevo());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        pulsa(raiz(main), R.id.btn_menu_publicar_tarea);
        // 15 January of next year is always in the future, whatever today's date is. Month index 0
        // is January.
        int anio = Calendar.getInstance().get(Calendar.YEAR) + 1;
        pulsa(raiz(main), R.id.dia_datepicker_publicar);
        DatePickerDialog fecha = (DatePickerDialog) dialogo(main, "timePicker").getDialog();
        fecha.getDatePicker().updateDate(anio, 0, 15);
        fecha.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pulsa(raiz(main), R.id.dia_datepicker_publicar);
        // Reopening the picker shows January, so the month index chosen is kept as 0.
        assertEquals(0, ((DatePickerDialog) dialogo(main, "timePicker").getDialog()).getDatePicker().getMonth());

        // After recreation, the dialog is found by its tag in the new activity with January still
        // selected.
        c.recreate();
        MainActivity otra = c.get();
        fecha = (DatePickerDialog) dialogo(otra, "timePicker").getDialog();
        assertEquals(0, fecha.getDatePicker().getMonth());
        // Changing the restored picker to 10 March (index 2) updates the new form's month and day
        // fields without confirming. This shows the restored dialog is wired to the recreated
        // form.
        fecha.getDatePicker().updateDate(anio, 2, 10);
        assertEquals(otra.getResources().getStringArray(R.array.month_name)[2], texto(raiz(otra), R.id.mes_datepicker_publicar));
        assertEquals("10", texto(raiz(otra), R.id.dia_datepicker_publicar));
        // Lets pending loads finish before the activity is torn down.
        esperaCargas(otra);
        c.pause().stop().destroy();
    }

    @Test
    public void unaPausaSinParadaNoDejaOtroReceptorDeDescargas() throws Exception {
        entrar(clienteNuevo());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        abreFormulario(c.get());
        esperaCargas(c.get());
        // A pause, then a resume, then a pause and stop must leave no receiver for finished
        // downloads. This means a registration made on resume is removed again and never doubled.
        c.pause().resume().pause().stop();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
    }
}
