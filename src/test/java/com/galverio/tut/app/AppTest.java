package com.galverio.tut.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galverio.tut.app.ui.activity.MainActivity;

import com.galverio.tut.app.classes.Usuario;
import com.galverio.tut.app.utils.helpers.Cryptor;
import com.galverio.tut.app.utils.helpers.Sesion;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Base of the app's tests: the replacement server (stubs/server) must be up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void esperaServidor() throws Exception {
        long fin = System.currentTimeMillis() + 180_000;
        for (int puerto : new int[]{80, 443}) {
            while (true) {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress("127.0.0.1", puerto), 500);
                    break;
                } catch (Exception e) {
                    if (System.currentTimeMillis() > fin) throw e;
                    Thread.sleep(300);
                }
            }
        }
    }

    /** The app keeps Sesion as a process-wide singleton; each test is a new process. */
    @Before
    public void sesionNueva() throws Exception {
        Field f = Sesion.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        // Granted at install on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
    }

    /** A call to the replacement server, for a test's own data (GET, parameters in pairs). */
    protected static JsonObject api(String ruta, String... pares) throws Exception {
        StringBuilder url = new StringBuilder("http://www.service.example/api/").append(ruta).append('?');
        for (int i = 0; i < pares.length; i += 2) {
            url.append(pares[i]).append('=').append(URLEncoder.encode(pares[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public static final String CLAVE = "secreto1";

    /** Signs up a client (role 2) in Madrid 28001 and returns its user name. */
    protected static String clienteNuevo() throws Exception {
        String usuario = unico("cliente");
        api("usuarios/create", "usuario", usuario, "password", Cryptor.encryp(CLAVE), "email", usuario + "@correo.es",
                "nombre", "Clara", "apellidos", "Gomez", "codigoPostal", "28001", "ciudad", "1", "telefono", "600111222");
        return usuario;
    }

    /** Signs up a worker (role 3) in Madrid 28013 with the given profession ids ("1, 2, "). */
    protected static String realizadorNuevo(String profesiones) throws Exception {
        String usuario = unico("obrero");
        api("usuarios/create-proveedor", "usuario", usuario, "password", Cryptor.encryp(CLAVE),
                "email", usuario + "@correo.es", "nombre", "Pedro", "apellidos", "Lopez",
                "nombreComercial", "Reformas " + usuario, "codigoPostal", "28013", "ciudad", "2",
                "telefono", "600333444", "radioAccion", "20", "experiencia", "10 años",
                "web", "http://www.service.example/", "profesiones", profesiones);
        return usuario;
    }

    /** Logs the user in at the server and stores the session as the login screen does. */
    protected static Sesion entrar(String usuario) throws Exception {
        String clave = Cryptor.encryp(CLAVE);
        JsonObject r = api("usuarios/login", "identity", usuario, "credential", clave).getAsJsonObject("result");
        Sesion sesion = Sesion.newInstance(RuntimeEnvironment.getApplication());
        sesion.iniciarSesion(new Usuario(r.get("usuario").getAsString(), r.get("email").getAsString(),
                r.get("roles").toString(), r.get("token").getAsString(), clave));
        return sesion;
    }

    /** Runs the main looper until the condition holds (bounded by pauses: Robolectric fakes the clock). */
    protected static void espera(BooleanSupplier condicion) {
        for (int pausas = 0; ; pausas++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            assertTrue("condición no cumplida a tiempo", pausas < 1500);
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
    }

    /**
     * Waits until the screen's own loads are over: the loader dialog closed, no server call of the app
     * in flight (Retrofit renames its thread "Retrofit-&lt;path&gt;" while calling and back to
     * "Retrofit-Idle" before it parks) and every answer handled on the main looper.
     */
    protected static void esperaCargas(MainActivity main) {
        espera(() -> main.getSupportFragmentManager().findFragmentByTag("CARGANDO_DIALOG") == null
                && shadowOf(Looper.getMainLooper()).isIdle()
                && Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Retrofit-"))
                        .allMatch(t -> t.getName().equals("Retrofit-Idle")
                                && (t.getState() == Thread.State.TIMED_WAITING || t.getState() == Thread.State.WAITING)));
    }

    /**
     * Waits until the app's server calls and image loads are over and handled, whether or not a loader is
     * left. A worker counts as busy while it runs a call or a load, so one that idles out is no matter.
     */
    protected static void sinLlamadas() {
        int[] vueltas = {0}; // at least 15 of espera's pauses, so a call just made has begun
        espera(() -> ++vueltas[0] > 15 && shadowOf(Looper.getMainLooper()).isIdle()
                && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).map(StackTraceElement::getClassName)
                        .noneMatch(c -> c.equals("retrofit.CallbackRunnable") || c.startsWith("com.nostra13.universalimageloader.core.")
                                && !c.startsWith("com.nostra13.universalimageloader.core.assist.")));
    }

    /** Taps a visible entry of the drawer menu. */
    protected static void pulsaGrupo(MainActivity main, int grupo) {
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.left_drawer);
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(grupo)), grupo);
        actual(main);
    }

    /** Taps a child entry of a drawer group, expanding the group first. */
    protected static void pulsaHijo(MainActivity main, int grupo, int hijo) {
        ExpandableListView menu = (ExpandableListView) main.findViewById(R.id.left_drawer);
        if (!menu.isGroupExpanded(grupo)) menu.expandGroup(grupo);
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(grupo, hijo)), hijo);
        actual(main);
    }

    protected static MainActivity abrirMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static Fragment actual(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void escribe(View raiz, int id, String texto) {
        ((TextView) raiz.findViewById(id)).setText(texto);
    }

    protected static void pulsa(View raiz, int id) {
        raiz.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A name not used before in this server run. */
    protected static String unico(String prefijo) {
        return prefijo + Long.toString(System.nanoTime() % 100_000_000L, 36);
    }
}
