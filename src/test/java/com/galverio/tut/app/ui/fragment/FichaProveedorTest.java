/*
 * Exercises the worker profile screen and the worker search. Workers are created through api, or
 * through PublicarTareaTest.sube when a logo file is uploaded with them; tasks and offers come
 * from the AnunciosPublicadosTest helpers. A client then logs in and reaches a profile from a
 * received offer, from an offer's detail, from the search results, or by calling
 * onAbrirFichaProveedor directly. valorado prepares the named users whose ratings the tests then
 * expect on the profile. The last test steps the main looper one task at a time so it can leave
 * the profile while the logo is still loading, and ends with sinLlamadas.
 */
package com.galverio.tut.app.ui.fragment;

import static com.galverio.tut.app.ui.fragment.AnunciosPublicadosTest.ofrece;
import static com.galverio.tut.app.ui.fragment.AnunciosPublicadosTest.tarea;
import static com.galverio.tut.app.ui.fragment.AnunciosPublicadosTest.token;
import static com.galverio.tut.app.ui.fragment.OfertasRecibidasTest.lista;
import static com.galverio.tut.app.ui.fragment.OfertasRecibidasTest.oferta;
import static com.galverio.tut.app.ui.fragment.OfertasRecibidasTest.ofertasRecibidas;
import static com.galverio.tut.app.ui.fragment.PublicarTareaTest.elige;
import static com.galverio.tut.app.ui.fragment.PublicarTareaTest.raiz;
import static com.galverio.tut.app.ui.fragment.PublicarTareaTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.galverio.tut.app.AppTest;
import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Usuario;
import com.galverio.tut.app.ui.activity.MainActivity;
import com.galverio.tut.app.utils.helpers.Cryptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A worker's public profile and the worker search. */
public class FichaProveedorTest extends AppTest {

    /** A worker with a rated user name of data.json, wherever and whatever he offers (made or moved there). */
    static String valorado(String usuario, String nombreComercial, String ciudad, String cp, String profesiones) throws Exception {
        api("usuarios/create-proveedor", "usuario", usuario, "password", Cryptor.encryp(CLAVE), "email", usuario + "@correo.es",
                "nombre", "Ana", "apellidos", "Ruiz", "nombreComercial", nombreComercial, "codigoPostal", cp, "ciudad", ciudad,
                "telefono", "600555666", "experiencia", "15 años", "profesiones", profesiones);
        // The update sets the trade name, city, postcode and professions again, so the user ends
        // up with these values whether the create call made it or it already existed.
        api("usuarios/update-ficha-web", "token", token(usuario), "nombreComercial", nombreComercial, "ciudad", ciudad,
                "codigoPostal", cp, "profesiones", profesiones);
        return usuario;
    }


    @Test
    public void muestraLaFichaDeUnRealizador() throws Exception {
        String cliente = clienteNuevo();
        // The decoded bytes go into a cache file that is uploaded as the worker's fotoLogo.
        File logo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            out.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        }
        String nuevo = unico("obrero");
        // The web and Twitter addresses lack a scheme while LinkedIn has one, and no Facebook
        // address is sent; the assertions below check how each is shown or opened.
        PublicarTareaTest.sube("usuarios/create-proveedor", "fotoLogo", logo, "usuario", nuevo, "password", Cryptor.encryp(CLAVE),
                "email", nuevo + "@correo.es", "nombre", "Luis", "apellidos", "Soto", "nombreComercial", "Soto Reformas",
                "codigoPostal", "28013", "ciudad", "2", "telefono", "600999000", "profesiones", "1, 3, ",
                "web", "www.soto.example", "twitterUrl", "twitter.com/soto", "linkedinUrl", "https://linkedin.com/soto");
        String jp = valorado("reformas_jp", "Reformas JP", "2", "28013", "3, ");
        String ref = tarea(token(cliente), "Pintar la fachada", 0, 10);
        ofrece(nuevo, ref, "300");
        // Two offers on one task; the wait on the trade name below shows that the first row's
        // offer belongs to the unrated worker.
        ofrece(jp, ref, "280");
        entrar(cliente);
        MainActivity main = abrirMain();

        pulsa(oferta(ofertasRecibidas(main), 0, 0), R.id.btn_ver_ficha);
        assertTrue(actual(main) instanceof FichaProveedorFragment);
        View v = raiz(main);
        espera(() -> "Soto Reformas".equals(texto(v, R.id.ficha_proveedor_nombre)));
        // Professions "1, 3, " are shown as their names joined by a comma, and city "2" as Madrid.
        assertEquals("Fontanero, Pintor", texto(v, R.id.ficha_proveedor_servicios));
        assertEquals("Madrid", texto(v, R.id.ficha_proveedor_ciudad));
        assertEquals("28013", texto(v, R.id.ficha_proveedor_codigo_postal));
        assertEquals("www.soto.example", texto(v, R.id.ficha_proveedor_web));
        assertEquals("600999000", texto(v, R.id.ficha_proveedor_telefono));
        // No experience was sent in the upload, so the not-available text is shown.
        assertEquals(main.getString(R.string.no_disponible), texto(v, R.id.ficha_proveedor_experiencia));
        // A worker without ratings gets a toast instead of rating rows.
        espera(() -> main.getString(R.string.sin_valoraciones).equals(toast()));
        assertEquals(View.GONE, v.findViewById(R.id.ficha_proveedor_facebook).getVisibility());
        pulsa(v, R.id.ficha_proveedor_twitter);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://twitter.com/soto", web.getDataString());
        pulsa(v, R.id.ficha_proveedor_linkedin);
        assertEquals("https://linkedin.com/soto", shadowOf(main).getNextStartedActivity().getDataString());
        ImageView imagen = (ImageView) v.findViewById(R.id.img_foto_logo);
        // The logo loads asynchronously, so the wait covers both the view becoming visible and its
        // drawable being set.
        espera(() -> imagen.getVisibility() == View.VISIBLE && imagen.getDrawable() != null);

        // From the offer detail, the rated worker's profile shows his ratings as stars.
        main.onBackPressed();
        // Back on the offer list, the second offer of the first row belongs to the rated worker.
        pulsa(oferta(lista(main), 0, 1), R.id.btn_ver_propuesta);
        pulsa(raiz(main), R.id.btn_ver_ficha_proveedor);
        ViewGroup valoraciones = (ViewGroup) raiz(main).findViewById(R.id.content_valoracion);
        espera(() -> valoraciones.getChildCount() == 4); // a heading and one row per rating
        assertEquals("Reformas JP", texto(raiz(main), R.id.ficha_proveedor_nombre));
        assertEquals("Trabajo impecable y muy puntual", texto(valoraciones.getChildAt(1), R.id.txt_valoracion));
        int[] estrellas = {5, 4, 3};
        for (int i = 0; i < 3; i++) {
            // Each rating row holds one star view per point, in the order 5, 4, 3.
            assertEquals(estrellas[i], ((ViewGroup) valoraciones.getChildAt(i + 1).findViewById(R.id.content_estrella_valoracion)).getChildCount());
        }
    }

    @Test
    public void buscaRealizadoresYAbreSuFicha() throws Exception {
        // Eleven extra locksmiths in city 17, so the results fill more than one ten-row page.
        for (int i = 0; i < 11; i++) {
            String u = unico("cerrajero");
            api("usuarios/create-proveedor", "usuario", u, "password", Cryptor.encryp(CLAVE), "email", u + "@correo.es",
                    "nombre", "Mario", "apellidos", "Vega", "nombreComercial", "Cerrajería " + u, "codigoPostal", "41700",
                    "ciudad", "17", "telefono", "600777888", "experiencia", "5 años", "profesiones", "6, ");
        }
        valorado("pinturas_ana", "Pinturas Ana", "17", "41700", "6, ");
        String cliente = clienteNuevo();
        // The expected total is asked of the server with the same filters, because other workers
        // may already exist there; the screen's count must match it.
        int total = api("usuarios", "token", token(cliente), "prov", "41", "cname", "Dos Hermanas", "prof", "6").get("num_results").getAsInt();
        entrar(cliente);
        MainActivity main = abrirMain();
        pulsaGrupo(main, 2);
        assertTrue(actual(main) instanceof ViewSearchFragment);
        View v = raiz(main);
        assertEquals(main.getString(R.string.title_buscador_proveedor), texto(v, R.id.header_title));
        pulsa(v, R.id.ciudad_search);
        assertEquals("Debe seleccionar una provincia..", toast());

        esperaCargas(main);
        pulsa(v, R.id.provincia_search);
        elige(main, "Sevilla");
        // The cities are only loaded once the province button reads Sevilla.
        espera(() -> "Sevilla".equals(texto(v, R.id.provincia_search)));
        esperaCargas(main);
        pulsa(v, R.id.ciudad_search);
        elige(main, "Dos Hermanas");
        pulsa(v, R.id.profesion_search);
        elige(main, "Cerrajero");
        assertEquals("Dos Hermanas", texto(v, R.id.ciudad_search));
        assertEquals("Cerrajero", texto(v, R.id.profesion_search));
        pulsa(v, R.id.btnBuscar);
        ListView lista = (ListView) v.findViewById(R.id.list_result_search);
        espera(() -> lista.getAdapter() != null && lista.getVisibility() == View.VISIBLE);
        assertEquals("Resultados: " + total + " trabajos encontrados", texto(v, R.id.txt_cant_resultados));
        assertEquals(10, lista.getAdapter().getCount());
        // The row text joins profession, city and experience with " | ".
        assertEquals("Cerrajero | Dos Hermanas | 5 años", texto(AnunciosPublicadosTest.fila(lista, 0), R.id.search_text_proveedor));
        assertEquals(View.VISIBLE, v.findViewById(R.id.btn_siguiente_search).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.btn_anterior_search).getVisibility());

        pulsa(v, R.id.btn_siguiente_search);
        // The second page holds whatever exceeds the first ten, and the next button hides on it.
        espera(() -> lista.getAdapter().getCount() == total - 10);
        assertEquals(View.VISIBLE, v.findViewById(R.id.btn_anterior_search).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.btn_siguiente_search).getVisibility());
        int ana = 0;
        while (!"Pinturas Ana".equals(((Usuario) lista.getAdapter().getItem(ana)).getDatos_realizador().getNombreComercial())) ana++;
        lista.performItemClick(AnunciosPublicadosTest.fila(lista, ana), ana, ana);
        espera(() -> actual(main) instanceof FichaProveedorFragment);
        assertEquals("Pinturas Ana", texto(raiz(main), R.id.ficha_proveedor_nombre));
        assertEquals("Cerrajero", texto(raiz(main), R.id.ficha_proveedor_servicios));
        ViewGroup valoraciones = (ViewGroup) raiz(main).findViewById(R.id.content_valoracion);
        // Two children: the heading and the worker's single rating.
        espera(() -> valoraciones.getChildCount() == 2);
        assertEquals("Muy profesional", texto(valoraciones.getChildAt(1), R.id.txt_valoracion));
    }

    @Test
    public void unaFichaQueNoExisteSeCierraYSalirMientrasCargaSuLogoNoRompe() throws Exception {
        File logo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo2.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            out.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        }
        String u = unico("obrero");
        // The new worker's id is read from result.id in the upload's answer.
        String id = PublicarTareaTest.sube("usuarios/create-proveedor", "fotoLogo", logo, "usuario", u, "password", Cryptor.encryp(CLAVE),
                "email", u + "@correo.es", "nombre", "Luis", "apellidos", "Soto", "nombreComercial", "Soto Reformas",
                "codigoPostal", "28013", "ciudad", "2", "telefono", "600999000", "profesiones", "1, ")
                .getAsJsonObject("result").get("id").getAsString();
        entrar(clienteNuevo());
        MainActivity main = abrirMain();
        // An id with no profile leads to the no-result toast and no profile screen.
        main.onAbrirFichaProveedor("no-existe");
        espera(() -> main.getString(R.string.mensaje_sin_resultado).equals(toast()));
        assertFalse(actual(main) instanceof FichaProveedorFragment);

        main.onAbrirFichaProveedor(id);
        // Running the transaction now lets raiz return the profile's view.
        main.getSupportFragmentManager().executePendingTransactions();
        View v = raiz(main);
        // One answer at a time, so the screen is left before the logo has come.
        for (int i = 0; i < 3000 && !"Soto Reformas".equals(texto(v, R.id.ficha_proveedor_nombre)); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("Soto Reformas", texto(v, R.id.ficha_proveedor_nombre));
        assertEquals(View.VISIBLE, v.findViewById(R.id.pb_foto_logo).getVisibility()); // the logo is on its way
        main.onBackPressed();
        // The closing check runs after leaving the screen with the logo load still pending.
        sinLlamadas();
    }
}
