/*
 * Exercises the push receiver GcmIntent under Robolectric. entrega builds a c2dm RECEIVE intent
 * from key and value extras, runs the intent service once and returns the intent saved in the
 * notification it posted. Each test first gives the device a fresh ANDROID_ID. It then checks
 * which screen MainActivity opens from a notification's extras, or that a push not meant for the
 * logged-in user posts nothing and re-registers or removes the device. The server's answer to a
 * removal request and the GCM_PREFERENCES entry show which of these happened.
 */
package com.galverio.tut.app.utils.helpers;

import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.oferta;
import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.tarea;
import static com.galverio.tut.app.ui.fragment.MenuRolFragmentTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Oferta;
import com.galverio.tut.app.classes.Tarea;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.ui.activity.SplashActivity;
import com.galverio.tut.app.ui.fragment.GestionarPropuestasFragment;
import com.galverio.tut.app.ui.fragment.OfertaPagerFragment;
import com.galverio.tut.app.ui.fragment.OfertaRecibidaFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A push (and the device registration or removal it starts) reaches GcmIntent, is notified and opens its screen. */
public class GcmIntentTest extends AppTest {

    /**
     * Both fields are set again before each test by nuevoDispositivo.
     */
    private Context app;
    private String dispositivo;

    @Before
    public void nuevoDispositivo() {
        app = RuntimeEnvironment.getApplication();
        // A unique ANDROID_ID per test keeps device registrations on the server from colliding
        // between tests.
        dispositivo = unico("android");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, dispositivo);
    }

    /** Delivers a push as the device does; returns the intent of the notification shown, or null. */
    Intent entrega(String... extras) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < extras.length; i += 2) push.putExtra(extras[i], extras[i + 1]);
        // The intent is handled synchronously, so the notification, if any, is posted when this
        // returns.
        Robolectric.buildIntentService(GcmIntent.class, push).create().handleIntent();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmIntent.NOTIFICATION_ID);
        // Null when nothing was posted under NOTIFICATION_ID; otherwise the intent wrapped in the
        // notification's PendingIntent.
        return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
    }

    /** The launcher, behind its licence check, opens MainActivity with the notification's extras. */
    static MainActivity abreDesde(Intent aviso) {
        // Copies every extra of the notification intent, so aviso must be non-null.
        Intent main = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtras(aviso.getExtras());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    static ListView lista(MainActivity main, Class<?> pantalla, int id) {
        // Waits until the current fragment has the expected class and a view, then until its list
        // has at least one item, so callers can read item 0.
        espera(() -> pantalla.isInstance(actual(main)) && actual(main).getView() != null);
        ListView l = (ListView) actual(main).getView().findViewById(id);
        espera(() -> l.getAdapter() != null && l.getAdapter().getCount() > 0);
        return l;
    }

    SharedPreferences gcm() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences("GCM_PREFERENCES", 0);
    }

    /** What the server answers when asked to remove this device (read-back of its registration). */
    String quitaDispositivo() throws Exception {
        // The answer tells the tests apart: "Dispositivo eliminado" when the device was
        // registered, "El dispositivo no estaba registrado" when it was not.
        return api("usuarios/eliminar-dispositivo", "device_id", dispositivo).get("result").getAsString();
    }

    @Test
    public void unAvisoDelUsuarioSeNotificaYAbreSusOfertasRecibidas() throws Exception {
        String cliente = clienteNuevo();
        String ref = tarea(token(cliente), "Cambiar el grifo", "1", "28001", "1", 10);
        String oferta = oferta(token(realizadorNuevo("1, ")), ref);
        entrar(cliente);

        // The push names the logged-in client, so a notification is expected and its extras carry
        // the offer id.
        entrega("usuario", cliente, "message", "Tienes una oferta nueva",
                "notification_id", "3", "oferta_id", oferta);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(GcmIntent.NOTIFICATION_ID);
        assertEquals("Tengo un Trabajo", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tienes una oferta nueva", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent starts SplashActivity with the push's extras copied over.
        n.contentIntent.send();
        Intent tocado = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), tocado.getComponent().getClassName());
        assertEquals("3", tocado.getStringExtra("notification_id"));
        assertEquals(oferta, tocado.getStringExtra("oferta_id"));
        // The launcher's licence check refuses (kept in force); what lies behind it opens MainActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tocado).setup().get();
        // The splash is only checked to finish, so the test builds MainActivity itself from the
        // same extras.
        espera(splash::isFinishing);

        MainActivity main = abreDesde(tocado);
        ListView l = lista(main, OfertaRecibidaFragment.class, R.id.lista_oferta_recibida);
        Tarea t = (Tarea) l.getAdapter().getItem(0);
        // The offer id narrows the offers screen to the single task that received that offer.
        assertEquals(1, l.getAdapter().getCount());
        assertEquals(ref, t.getReferencia());
        assertEquals(oferta, t.getOferta().get(0).getId());
    }

    @Test
    public void unAvisoDeTareaAbreElFormularioDeOfertaDeEsaTarea() throws Exception {
        String ref = tarea(token(clienteNuevo()), "Instalar un enchufe", "1", "28001", "2", 10);
        String obrero = realizadorNuevo("2, ");
        entrar(obrero);

        MainActivity main = abreDesde(entrega("usuario", obrero, "message", "Nueva tarea en tu zona",
                "notification_id", "1", "tarea_ref", ref));
        // A tarea_ref extra opens the offer form for that task instead of a list.
        espera(() -> actual(main) instanceof OfertaPagerFragment && actual(main).getView() != null);
        TextView referencia = (TextView) actual(main).getView().findViewById(R.id.referencia_tarea);
        espera(() -> referencia.getText().toString().equals("Referencia: " + ref));
        assertTrue(((TextView) actual(main).getView().findViewById(R.id.descripcion_tarea)).getText().toString()
                .endsWith(".- Instalar un enchufe"));
    }

    @Test
    public void unAvisoDeMisOfertasAbreEsaOferta() throws Exception {
        String tc = token(clienteNuevo());
        String obrero = realizadorNuevo("1, ");
        String to = token(obrero);
        // Two offers exist, so a count of one shows that the screen filters by oferta_id.
        String una = oferta(to, tarea(tc, "Desatascar el fregadero", "1", "28001", "1", 10));
        oferta(to, tarea(tc, "Cambiar la llave de paso", "1", "28001", "1", 10));
        entrar(obrero);

        MainActivity main = abreDesde(entrega("usuario", obrero, "message", "Tu oferta ha cambiado",
                "notification_id", "2", "oferta_id", una));
        ListView l = lista(main, GestionarPropuestasFragment.class, R.id.lista_gestionar_propuesta);
        assertEquals(1, l.getAdapter().getCount());
        assertEquals(una, ((Oferta) l.getAdapter().getItem(0)).getId());
    }

    @Test
    public void unAvisoDeMisOfertasPorEstadoAbreLasDeEseEstado() throws Exception {
        String tc = token(clienteNuevo());
        String obrero = realizadorNuevo("1, ");
        String to = token(obrero);
        oferta(to, tarea(tc, "Desatascar el fregadero", "1", "28001", "1", 10));
        String rechazada = oferta(to, tarea(tc, "Cambiar la llave de paso", "1", "28001", "1", 10));
        // Only the second offer is rejected, with the client's token, so the "rechazadas" status
        // must list just that one.
        api("ofertas/rechazar", "token", tc, "id", rechazada);
        entrar(obrero);

        MainActivity main = abreDesde(entrega("usuario", obrero, "message", "Tus ofertas rechazadas",
                "notification_id", "2", "status", "rechazadas"));
        ListView l = lista(main, GestionarPropuestasFragment.class, R.id.lista_gestionar_propuesta);
        assertEquals(1, l.getAdapter().getCount());
        assertEquals(rechazada, ((Oferta) l.getAdapter().getItem(0)).getId());
    }

    @Test
    public void unAvisoParaOtroUsuarioVuelveARegistrarElDispositivo() throws Exception {
        entrar(clienteNuevo());

        // A push for another user and a push with no user both post nothing.
        assertNull(entrega("usuario", "otro_usuario", "message", "No es para ti"));
        assertNull(entrega("message", "Sin usuario"));
        // The push leads to a new registration; the stored value ends with ":" plus this device's
        // ANDROID_ID.
        espera(() -> !gcm().getString("YOUR_GCM_SENDER_ID", "").isEmpty());
        assertTrue(gcm().getString("YOUR_GCM_SENDER_ID", "").endsWith(":" + dispositivo));
        // Removal succeeds, proving the server held a registration for this device.
        assertEquals("Dispositivo eliminado", quitaDispositivo());
    }

    @Test
    public void unAvisoSinSesionQuitaElDispositivo() throws Exception {
        Sesion sesion = entrar(clienteNuevo());
        // The registration uses the same colon-separated form that the previous test checks the
        // stored value against.
        String registro = "YOUR_GCM_SENDER_ID:com.galverio.tut.app:" + dispositivo;
        api("usuarios/registrar-dispositivo", "token", sesion.getTokenAuth(), "tipo", "2",
                "device_id", dispositivo, "sender_id", registro);
        // commit writes synchronously, so the preference is in place before the push arrives.
        gcm().edit().putString("YOUR_GCM_SENDER_ID", registro).commit();
        sesion.setAutenticado(false);

        assertNull(entrega("usuario", "alguien", "message", "Hola"));
        // With no authenticated session, the stored registration is cleared to an empty string.
        espera(() -> gcm().getString("YOUR_GCM_SENDER_ID", "x").isEmpty());
        // The server no longer holds the device, so the push removed its registration.
        assertEquals("El dispositivo no estaba registrado", quitaDispositivo());
    }
}
