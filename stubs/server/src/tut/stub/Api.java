// Replacement server standing in for the app's unavailable REST API (for tests and runs): state, routing, shared helpers and JSON views.
package tut.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import org.cryptonode.jncryptor.AES256JNCryptor;
import tut.stub.Model.Adjunto;
import tut.stub.Model.Mensaje;
import tut.stub.Model.Oferta;
import tut.stub.Model.Tarea;
import tut.stub.Model.User;
import tut.stub.StubServer.Req;
import tut.stub.StubServer.Res;
import tut.stub.StubServer.Upload;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * All state of the run and the request router. Every call runs under one lock, so handlers see a
 * consistent state. Handlers live in {@link UserCalls} and {@link WorkCalls}.
 */
final class Api {

    /** Shared password of the app's Cryptor (RNCryptor v3 through JNCryptor). */
    static final char[] CRYPTOR_PASSWORD = "YOUR_CRYPTOR_PASSWORD".toCharArray();
    static final long MAX_ADJUNTO = 2_097_152; // the app's own limit for attachments
    static final int DIAS_CADUCAN = 3;         // "about to expire": deadline within today..today+3
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter DMY_HM = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    final Catalog catalog;
    final String publicBase;

    // state of the run
    final Map<String, User> users = new LinkedHashMap<>();      // by id
    final Map<String, User> tokens = new HashMap<>();           // token -> user
    final Map<Integer, Tarea> tareas = new LinkedHashMap<>();   // by id
    final Map<String, Oferta> ofertas = new LinkedHashMap<>();  // by id
    final Map<String, Mensaje> mensajes = new LinkedHashMap<>(); // by id
    final Map<String, Model.Dispositivo> dispositivos = new LinkedHashMap<>(); // by device key
    final List<Model.Denuncia> denuncias = new ArrayList<>();
    final Map<String, Adjunto> adjuntos = new HashMap<>();     // by served name
    int nextUser = 1, nextTarea = 1, nextOferta = 1, nextMensaje = 1, nextAdjunto = 1;

    private final Map<String, Function<Req, Res>> routes = new HashMap<>();

    Api(Catalog catalog, String publicBase) {
        this.catalog = catalog;
        this.publicBase = publicBase.endsWith("/") ? publicBase.substring(0, publicBase.length() - 1) : publicBase;
        UserCalls.register(this);
        WorkCalls.register(this);
    }

    void route(String path, Function<Req, Res> handler) {
        routes.put(path, handler);
    }

    /** Routes by path only (host names do not matter): /api/..., the validation panel and /files/. */
    Res dispatch(Req req) {
        String path = req.path;
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.startsWith("/validacion/")) {
            // Licence check of the validation panel: this stand-in never validates the application.
            return Res.ok(StubServer.obj("validation", false));
        }
        if (path.startsWith("/files/")) {
            synchronized (this) {
                Adjunto a = adjuntos.get(path.substring("/files/".length()));
                return a == null ? Res.status(404, plainError("Archivo no encontrado")) : Res.file(a.data(), a.contentType());
            }
        }
        int api = path.indexOf("/api/");
        Function<Req, Res> h = api < 0 ? null : routes.get(path.substring(api + 4));
        if (h == null) return Res.status(404, plainError("Ruta desconocida: " + path));
        synchronized (this) {
            return h.apply(req);
        }
    }

    // ---------------------------------------------------------------- envelopes

    static JsonObject plainError(String msg) {
        return StubServer.obj("error", 1, "msg", msg, "result", msg);
    }

    static Res fail(String msg) {
        return Res.ok(plainError(msg));
    }

    static Res ok(Object result) {
        return Res.ok(StubServer.obj("error", 0, "result", result));
    }

    /** Field errors as the profile forms read them: {field: {validatorKey: message}}. */
    static final class Errs {
        final JsonObject result = new JsonObject();
        final List<String> msgs = new ArrayList<>();

        void add(String field, String key, String msg) {
            if (!result.has(field)) result.add(field, new JsonObject());
            result.getAsJsonObject(field).addProperty(key, msg);
            msgs.add(msg);
        }

        boolean any() { return !msgs.isEmpty(); }

        Res res() {
            return Res.ok(StubServer.obj("error", 1, "msg", String.join("\n", msgs), "result", result));
        }
    }

    /** A paged list envelope; data is an object keyed by id (or an array when asArray). */
    static <T> JsonObject paged(List<T> items, Req r, Function<T, String> key, Function<T, JsonElement> view, boolean asArray) {
        int size = Math.min(100, Math.max(1, intParam(r.p("items_x_page"), 10)));
        int page = Math.max(1, intParam(r.p("page"), 1));
        int total = items.size();
        int pages = (total + size - 1) / size;
        JsonObject data = new JsonObject();
        JsonArray arr = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(total, page * size); i++) {
            T it = items.get(i);
            if (asArray) arr.add(view.apply(it));
            else data.add(key.apply(it), view.apply(it));
        }
        return StubServer.obj("num_results", total, "num_total_pages", pages, "page_actual", page,
                "items_x_page", size, "data", asArray ? (total == 0 ? JsonNull.INSTANCE : arr) : data);
    }

    static JsonObject emptyPaged(String msg, boolean asArray) {
        JsonObject o = StubServer.obj("error", 1, "msg", msg, "num_results", 0, "num_total_pages", 0,
                "page_actual", 1, "items_x_page", 10);
        o.add("data", asArray ? JsonNull.INSTANCE : new JsonObject());
        return o;
    }

    // ---------------------------------------------------------------- helpers

    User auth(Req r) {
        String t = r.p("token");
        return t == null ? null : tokens.get(t.trim());
    }

    static int intParam(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    static String trim(String s) { return s == null ? null : s.trim(); }

    /** Decrypts a Cryptor field (Base64 with line breaks of an RNCryptor v3 message); null if it cannot. */
    static String decrypt(String field) {
        if (blank(field)) return null;
        try {
            // A raw '+' sent in a form without encoding arrives as ' ': Base64 never holds spaces.
            byte[] raw = Base64.getMimeDecoder().decode(field.replace(' ', '+'));
            return new String(new AES256JNCryptor().decryptData(raw, CRYPTOR_PASSWORD), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Dates as the app sends them (d/m/yyyy), also dd-mm-yyyy and yyyy-mm-dd; null if unreadable. */
    static LocalDate parseDate(String s) {
        if (blank(s)) return null;
        s = s.trim();
        try {
            if (s.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                String[] p = s.split("-");
                return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            }
            String[] p = s.split("[/-]");
            if (p.length != 3) return null;
            return LocalDate.of(Integer.parseInt(p[2].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[0].trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String fmt(LocalDate d) { return d == null ? "--" : d.format(DMY); }

    static LocalDate hoy() { return LocalDate.now(); }

    /** Profession ids as the forms send them: "3,7" or "3, 7, ". Null when one is unknown. */
    List<String> parseProfesiones(String s) {
        List<String> ids = new ArrayList<>();
        if (s == null) return ids;
        for (String p : s.split(",")) {
            String id = p.trim();
            if (id.isEmpty() || ids.contains(id)) continue;
            if (!catalog.profesiones.containsKey(id)) return null;
            ids.add(id);
        }
        return ids;
    }

    JsonArray nombresProfesiones(Collection<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) a.add(catalog.profesiones.get(id).nombre());
        return a;
    }

    String textoProfesiones(Collection<String> ids) {
        return ids.stream().map(id -> catalog.profesiones.get(id).nombre()).collect(Collectors.joining(", "));
    }

    /** Keeps an uploaded file and returns the absolute URL it is served back at, or an error text. */
    String[] guardarAdjunto(Upload up, boolean soloImagen) {
        if (up == null) return new String[]{null, null};
        if (up.data().length == 0) return new String[]{null, "El adjunto está vacío"};
        if (up.data().length > MAX_ADJUNTO) return new String[]{null, "El adjunto supera el tamaño máximo de 2 MB"};
        String type = blank(up.contentType()) ? "application/octet-stream" : up.contentType().trim();
        if (soloImagen && !type.toLowerCase(Locale.ROOT).startsWith("image/")) {
            return new String[]{null, "El archivo debe ser una imagen"};
        }
        String base = up.filename() == null ? "" : up.filename().replaceAll(".*[/\\\\]", "");
        base = base.replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.isEmpty() || base.matches("[._]*")) base = "adjunto";
        String name = (nextAdjunto++) + "-" + base;
        adjuntos.put(name, new Adjunto(name, up.filename(), type, up.data()));
        return new String[]{publicBase + "/files/" + name, null};
    }

    void borrarAdjunto(String url) {
        if (url != null && url.startsWith(publicBase + "/files/")) adjuntos.remove(url.substring((publicBase + "/files/").length()));
    }

    static JsonElement toJson(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Collection<?> c) {
            JsonArray a = new JsonArray();
            for (Object o : c) a.add(toJson(o));
            return a;
        }
        return new JsonPrimitive(v.toString());
    }

    static String nz(String s) { return s == null ? "" : s; }

    // ---------------------------------------------------------------- JSON views

    /** Fields every task reader shares; fechaCaducidad is "--" once an offer was accepted. */
    JsonObject tareaBase(Tarea t) {
        return StubServer.obj(
                "id", t.id, "referencia", t.referencia, "descripcion", t.descripcion,
                "codigoPostal", t.codigoPostal, "ciudad", t.ciudad.nombre(),
                "provincia", catalog.provinciaOf(t.ciudad).nombre(),
                "fechaPublicacion", fmt(t.fechaPublicacion),
                "fechaCaducidad", t.aceptada != null ? "--" : fmt(t.fechaCaducidad),
                "adjunto", nz(t.adjunto), "precio", t.precio, "urgente", t.urgente,
                "profesiones", nombresProfesiones(t.profesiones), "actividad", textoProfesiones(t.profesiones));
    }

    /** Offers still in play on a task (rejected ones are left out), in arrival order. */
    static List<Oferta> ofertasVivas(Tarea t) {
        return t.ofertas.stream().filter(o -> !Model.RECHAZADA.equals(o.estado)).collect(Collectors.toList());
    }

    /** Task for the public lists: offers as {of_fechaPublicacion, of_precio}. */
    JsonObject tareaPublica(Tarea t) {
        JsonObject o = tareaBase(t);
        JsonArray of = new JsonArray();
        for (Oferta x : ofertasVivas(t)) of.add(StubServer.obj("of_fechaPublicacion", fmt(x.fechaPublicacion), "of_precio", x.precio));
        o.add("ofertas", of);
        return o;
    }

    /** Task detail: offers carry both key sets. */
    JsonObject tareaDetalle(Tarea t) {
        JsonObject o = tareaBase(t);
        JsonArray of = new JsonArray();
        for (Oferta x : ofertasVivas(t)) {
            of.add(StubServer.obj("id", x.id, "fechaPublicacion", fmt(x.fechaPublicacion), "precio", x.precio,
                    "of_fechaPublicacion", fmt(x.fechaPublicacion), "of_precio", x.precio, "estado", x.estado));
        }
        o.add("ofertas", of);
        return o;
    }

    /** Task of the owner's lists: full offers with their realizador. */
    JsonObject tareaCliente(Tarea t) {
        JsonObject o = tareaBase(t);
        JsonArray of = new JsonArray();
        for (Oferta x : ofertasVivas(t)) of.add(oferta(x, false));
        o.add("ofertas", of);
        return o;
    }

    /** One offer; with the task object for the realizador's readers. */
    JsonObject oferta(Oferta x, boolean conTarea) {
        JsonObject o = StubServer.obj(
                "id", x.id, "fechaPublicacion", fmt(x.fechaPublicacion),
                "fechaAceptacion", fmt(x.fechaAceptacion), "estado", x.estado, "precio", x.precio,
                "observaciones", x.observaciones, "adjunto", nz(x.adjunto),
                "usuario_realizador", StubServer.obj("id", x.realizador.id,
                        "nombreComercial", x.realizador.nombreComercial, "usuario", x.realizador.usuario));
        if (conTarea) o.add("tarea", tareaBase(x.tarea));
        return o;
    }

    /** Public profile of a realizador; profesiones as one text or as names. */
    JsonObject ficha(User u, boolean profesionesComoLista) {
        JsonElement profs = profesionesComoLista
                ? (u.profesiones.isEmpty() ? JsonNull.INSTANCE : nombresProfesiones(u.profesiones))
                : new JsonPrimitive(textoProfesiones(u.profesiones));
        return StubServer.obj(
                "id", u.id, "nombreComercial", u.nombreComercial, "telefono", u.telefono,
                "codigoPostal", u.codigoPostal, "ciudad", u.ciudad.nombre(),
                "provincia", catalog.provinciaOf(u.ciudad).nombre(), "profesiones", profs,
                "web", u.web, "twitterUrl", u.twitterUrl, "youtubeUrl", u.youtubeUrl,
                "facebookUrl", u.facebookUrl, "linkedinUrl", u.linkedinUrl, "experiencia", u.experiencia,
                "fotoFondo", u.fotoFondo, "fotoLogo", u.fotoLogo);
    }

    JsonObject ciudad(Catalog.Ciudad c) {
        return StubServer.obj("id", c.id(), "nombre", c.nombre(), "codigoPostal", c.codigoPostal());
    }

    JsonObject mensaje(Mensaje m) {
        return StubServer.obj("id", m.id, "asunto", m.asunto, "cuerpo", m.cuerpo,
                "fecha", m.fecha.format(DMY_HM), "leido", m.leido ? "1" : "0",
                "origen", StubServer.obj("id", m.origen.id, "nombre", m.origen.usuario));
    }

    static JsonArray roles(User u) {
        JsonArray a = new JsonArray();
        for (int r : u.roles) a.add(r);
        return a;
    }
}
