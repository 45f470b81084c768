package com.galverio.tut.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.galverio.tut.app.ui.activity.MainActivity;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    /** Runs the main looper until the condition holds (bounded). */
    protected static void espera(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 30_000;
        while (!condicion.getAsBoolean() && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condición no cumplida a tiempo", condicion.getAsBoolean());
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
