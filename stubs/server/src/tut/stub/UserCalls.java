// Replacement server standing in for the app's unavailable REST API (for tests and runs): users, devices, notices, catalogs.
package tut.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import tut.stub.Api.Errs;
import tut.stub.Model.Mensaje;
import tut.stub.Model.Oferta;
import tut.stub.Model.Tarea;
import tut.stub.Model.User;
import tut.stub.StubServer.Req;
import tut.stub.StubServer.Res;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import static tut.stub.Api.blank;
import static tut.stub.Api.fail;
import static tut.stub.Api.ok;
import static tut.stub.StubServer.obj;

/** /usuarios/*, catalogs (/profesiones, /provincias, /ciudades, /valoraciones). */
final class UserCalls {
    private UserCalls() { }

    /**
     * User names and e-mails end up unquoted in the app's lenient re-parse of the login result, so
     * they may not hold spaces or any of = : , ; # / \ { } [ ] quotes or brackets.
     */
    static final Pattern USUARIO = Pattern.compile("[\\p{L}\\p{N}_.-]+");
    static final Pattern EMAIL = Pattern.compile("[^\\s=:,;#/\\\\{}\\[\\]\"'<>()@]+@[^\\s=:,;#/\\\\{}\\[\\]\"'<>()@]+\\.[^\\s=:,;#/\\\\{}\\[\\]\"'<>()@]+");
    static final String NO_AUTH = "Sesión no válida: token desconocido";

    static final int OPCIONAL = 0, SI_PRESENTE = 1, OBLIGATORIO = 2;

    static void register(Api api) {
        api.route("/usuarios/login", r -> login(api, r));
        api.route("/usuarios/reset-password", r -> resetPassword(api, r));
        api.route("/usuarios/create", r -> create(api, r, false));
        api.route("/usuarios/create-proveedor", r -> create(api, r, true));
        api.route("/usuarios/get", r -> get(api, r));
        api.route("/usuarios/update", r -> update(api, r));
        api.route("/usuarios/add-rol-cliente", r -> addRolCliente(api, r));
        api.route("/usuarios/add-rol-proveedor", r -> addRolProveedor(api, r));
        api.route("/usuarios/update-ficha-web", r -> updateFicha(api, r));
        api.route("/usuarios/get-ficha-web", r -> getFicha(api, r));
        api.route("/usuarios", r -> buscar(api, r));
        api.route("/usuarios/get-avisos", r -> avisos(api, r));
        api.route("/usuarios/registrar-dispositivo", r -> registrarDispositivo(api, r));
        api.route("/usuarios/eliminar-dispositivo", r -> eliminarDispositivo(api, r));
        api.route("/profesiones", r -> lista(api.catalog.profesiones.values().stream()
                .map(p -> obj("id", p.id(), "nombre", p.nombre())).toList()));
        api.route("/provincias", r -> lista(api.catalog.provincias.values().stream()
                .map(p -> obj("id", p.id(), "nombre", p.nombre())).toList()));
        api.route("/ciudades", r -> ciudades(api, r));
        api.route("/ciudades/get-by-cp", r -> ciudadesPorCp(api, r));
        api.route("/valoraciones", r -> valoraciones(api, r));
    }

    // ---------------------------------------------------------------- validation helpers

    static User porLogin(Api api, String identity) {
        if (blank(identity)) return null;
        String id = identity.trim();
        for (User u : api.users.values()) {
            if (u.usuario.equalsIgnoreCase(id) || u.email.equalsIgnoreCase(id)) return u;
        }
        return null;
    }

    /** Text field by mode: OPCIONAL (anything, absent = null), SI_PRESENTE (not blank when sent), OBLIGATORIO. */
    static String texto(Errs e, Req r, String field, int mode, String etiqueta) {
        String v = r.p(field);
        if ((mode == OBLIGATORIO && blank(v)) || (mode == SI_PRESENTE && v != null && blank(v))) {
            e.add(field, "isEmpty", etiqueta + " es obligatorio");
            return null;
        }
        return v == null ? null : v.trim();
    }

    static String usuario(Api api, Errs e, Req r, int mode, User self) {
        String v = texto(e, r, "usuario", mode, "El usuario");
        if (v == null) return null;
        if (v.length() < 6) e.add("usuario", "stringLengthTooShort", "El usuario debe tener al menos 6 caracteres");
        else if (v.length() > 45) e.add("usuario", "stringLengthTooLong", "El usuario no puede tener más de 45 caracteres");
        else if (!USUARIO.matcher(v).matches()) e.add("usuario", "regexNotMatch", "El usuario solo admite letras, números, '_', '.' y '-'");
        else {
            for (User u : api.users.values()) {
                if (u != self && (u.usuario.equalsIgnoreCase(v) || u.email.equalsIgnoreCase(v))) {
                    e.add("usuario", "objectNotUnique", "El usuario ya existe");
                    break;
                }
            }
        }
        return v;
    }

    static String email(Api api, Errs e, Req r, int mode, User self) {
        String v = texto(e, r, "email", mode, "El e-mail");
        if (v == null) return null;
        if (v.length() > 100 || !EMAIL.matcher(v).matches()) {
            e.add("email", "emailAddressInvalidFormat", "El e-mail no es válido");
        } else {
            for (User u : api.users.values()) {
                if (u != self && (u.email.equalsIgnoreCase(v) || u.usuario.equalsIgnoreCase(v))) {
                    e.add("email", "objectNotUnique", "El e-mail ya está registrado");
                    break;
                }
            }
        }
        return v;
    }

    /** A new password field (Cryptor-encrypted); returns the plain text. */
    static String nuevaPassword(Errs e, Req r, String field, int mode) {
        String v = r.p(field);
        if (blank(v)) {
            if (mode == OBLIGATORIO) e.add(field, "isEmpty", "La contraseña es obligatoria");
            return null;
        }
        String plain = Api.decrypt(v);
        if (plain == null) e.add(field, "decryptionFailed", "No se ha podido descifrar la contraseña");
        else if (plain.length() < 6) e.add(field, "stringLengthTooShort", "La contraseña debe tener al menos 6 caracteres");
        return plain;
    }

    static Catalog.Ciudad ciudad(Api api, Errs e, Req r, int mode) {
        String v = texto(e, r, "ciudad", mode, "La población");
        if (v == null) return null;
        Catalog.Ciudad c = api.catalog.ciudades.get(v);
        if (c == null) e.add("ciudad", "noRecordFound", "La población no existe");
        return c;
    }

    static List<String> profesiones(Api api, Errs e, Req r, int mode) {
        String v = r.p("profesiones");
        if (v == null && mode != OBLIGATORIO) return null;
        List<String> ids = api.parseProfesiones(v);
        if (ids == null) e.add("profesiones", "noRecordFound", "Alguna profesión no existe");
        else if (ids.isEmpty()) e.add("profesiones", "isEmpty", "Debes elegir al menos una profesión");
        return ids;
    }

    /** Commercial data of a realizador, validated; applied by {@link #aplicarRealizador}. */
    record DatosRealizador(String nombreComercial, String radioAccion, String web, String twitterUrl,
                           String youtubeUrl, String facebookUrl, String linkedinUrl, String experiencia,
                           List<String> profesiones) { }

    static DatosRealizador datosRealizador(Api api, Errs e, Req r, boolean alta) {
        int mode = alta ? OBLIGATORIO : SI_PRESENTE;
        return new DatosRealizador(
                texto(e, r, "nombreComercial", mode, "El nombre comercial"),
                texto(e, r, "radioAccion", OPCIONAL, ""), texto(e, r, "web", OPCIONAL, ""),
                texto(e, r, "twitterUrl", OPCIONAL, ""), texto(e, r, "youtubeUrl", OPCIONAL, ""),
                texto(e, r, "facebookUrl", OPCIONAL, ""), texto(e, r, "linkedinUrl", OPCIONAL, ""),
                texto(e, r, "experiencia", OPCIONAL, ""), profesiones(api, e, r, mode));
    }

    static void aplicarRealizador(User u, DatosRealizador d) {
        if (d.nombreComercial() != null) u.nombreComercial = d.nombreComercial();
        if (d.radioAccion() != null) u.radioAccion = d.radioAccion();
        if (d.web() != null) u.web = d.web();
        if (d.twitterUrl() != null) u.twitterUrl = d.twitterUrl();
        if (d.youtubeUrl() != null) u.youtubeUrl = d.youtubeUrl();
        if (d.facebookUrl() != null) u.facebookUrl = d.facebookUrl();
        if (d.linkedinUrl() != null) u.linkedinUrl = d.linkedinUrl();
        if (d.experiencia() != null) u.experiencia = d.experiencia();
        if (d.profesiones() != null) u.profesiones = new ArrayList<>(d.profesiones());
    }

    /** Logo/background images of create-proveedor (the app never sends them, but they are kept). */
    static String foto(Api api, Errs e, Req r, String field) {
        String[] saved = api.guardarAdjunto(r.files.get(field), true);
        if (saved[1] != null) e.add(field, "fileInvalid", saved[1]);
        return saved[0];
    }

    static JsonObject sesion(User u, String msg) {
        JsonObject o = obj("msg", msg, "token", u.token, "usuario", u.usuario, "email", u.email);
        o.add("roles", Api.roles(u));
        o.addProperty("id", u.id);
        return o;
    }

    // ---------------------------------------------------------------- sign-up, login, profile

    static Res login(Api api, Req r) {
        User u = porLogin(api, r.p("identity"));
        String plain = Api.decrypt(r.p("credential"));
        if (u == null || plain == null || !u.checkPassword(plain)) return fail("Usuario o contraseña incorrectos");
        // Only these four keys: the app reads them from result as a JSON tree.
        JsonObject res = obj("usuario", u.usuario, "email", u.email, "token", u.token);
        res.add("roles", Api.roles(u));
        return ok(res);
    }

    static Res resetPassword(Api api, Req r) {
        String email = Api.trim(r.p("email"));
        if (blank(email)) return fail("Debes indicar tu e-mail");
        User u = null;
        for (User x : api.users.values()) if (x.email.equalsIgnoreCase(email)) u = x;
        if (u == null) return fail("No hay ninguna cuenta con el e-mail " + email);
        u.resetCode = Model.randomHex(8);
        return ok("Te hemos enviado un correo a " + u.email + " para restablecer la contraseña");
    }

    static Res create(Api api, Req r, boolean realizador) {
        Errs e = new Errs();
        String usuario = usuario(api, e, r, OBLIGATORIO, null);
        String email = email(api, e, r, OBLIGATORIO, null);
        String plain = nuevaPassword(e, r, "password", OBLIGATORIO);
        String nombre = texto(e, r, "nombre", OBLIGATORIO, "El nombre");
        String apellidos = texto(e, r, "apellidos", OBLIGATORIO, "Los apellidos");
        String telefono = texto(e, r, "telefono", OBLIGATORIO, "El teléfono");
        Catalog.Ciudad ciudad = ciudad(api, e, r, OBLIGATORIO);
        String cp = texto(e, r, "codigoPostal", OPCIONAL, "");
        DatosRealizador datos = realizador ? datosRealizador(api, e, r, true) : null;
        String logo = null, fondo = null;
        if (realizador && !e.any()) {
            logo = foto(api, e, r, "fotoLogo");
            fondo = foto(api, e, r, "fotoFondo");
        }
        if (e.any()) {
            api.borrarAdjunto(logo);
            api.borrarAdjunto(fondo);
            return e.res();
        }
        User u = new User();
        u.id = String.valueOf(api.nextUser++);
        u.usuario = usuario;
        u.email = email;
        u.setPassword(plain);
        u.nombre = nombre;
        u.apellidos = apellidos;
        u.telefono = telefono;
        u.ciudad = ciudad;
        u.codigoPostal = blank(cp) ? ciudad.codigoPostal() : cp;
        u.token = "tk" + Model.randomHex(16);
        if (realizador) {
            aplicarRealizador(u, datos);
            u.fotoLogo = logo;
            u.fotoFondo = fondo;
            u.roles.add(Model.REALIZADOR);
        } else {
            u.roles.add(Model.CLIENTE);
        }
        api.users.put(u.id, u);
        api.tokens.put(u.token, u);
        return ok(sesion(u, "Registro completado. Ya puedes iniciar sesión"));
    }

    /** Bare object (no envelope); an unknown token gets HTTP 401. */
    static Res get(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return Res.status(401, obj("error", 1, "msg", NO_AUTH));
        Catalog.Provincia p = api.catalog.provinciaOf(u.ciudad);
        JsonObject o = obj("id", u.id, "usuario", u.usuario, "email", u.email, "nombre", u.nombre,
                "apellidos", u.apellidos, "codigoPostal", u.codigoPostal, "telefono", u.telefono,
                "ciudad", api.ciudad(u.ciudad), "provincia", obj("id", p.id(), "nombre", p.nombre()));
        if (u.is(Model.REALIZADOR)) {
            JsonArray profs = new JsonArray();
            for (String id : u.profesiones) profs.add(obj("id", id, "nombre", api.catalog.profesiones.get(id).nombre()));
            o.add("datos_realizador", obj("nombreComercial", u.nombreComercial, "radioAccion", u.radioAccion,
                    "web", u.web, "twitterUrl", u.twitterUrl, "youtubeUrl", u.youtubeUrl,
                    "facebookUrl", u.facebookUrl, "linkedinUrl", u.linkedinUrl, "experiencia", u.experiencia,
                    "fotoLogo", Api.nz(u.fotoLogo), "fotoFondo", Api.nz(u.fotoFondo), "profesiones", profs));
        }
        // Non-realizadores get no datos_realizador key at all (a JSON null would null the app's field).
        return Res.ok(o);
    }

    static Res update(Api api, Req r) {
        Errs e = new Errs();
        User u = api.auth(r);
        if (u == null) {
            e.add("token", "invalid", NO_AUTH);
            return e.res();
        }
        String actual = Api.decrypt(r.p("actual_password"));
        if (actual == null || !u.checkPassword(actual)) {
            e.add("actual_password", "invalid", "La contraseña actual no es correcta");
            return e.res();
        }
        String usuario = usuario(api, e, r, SI_PRESENTE, u);
        String email = email(api, e, r, SI_PRESENTE, u);
        String plain = nuevaPassword(e, r, "new_password", OPCIONAL);
        String nombre = texto(e, r, "nombre", SI_PRESENTE, "El nombre");
        String apellidos = texto(e, r, "apellidos", SI_PRESENTE, "Los apellidos");
        String telefono = texto(e, r, "telefono", SI_PRESENTE, "El teléfono");
        Catalog.Ciudad ciudad = ciudad(api, e, r, SI_PRESENTE);
        String cp = texto(e, r, "codigoPostal", OPCIONAL, "");
        if (e.any()) return e.res();
        if (usuario != null) u.usuario = usuario;
        if (email != null) u.email = email;
        if (plain != null) u.setPassword(plain);
        if (nombre != null) u.nombre = nombre;
        if (apellidos != null) u.apellidos = apellidos;
        if (telefono != null) u.telefono = telefono;
        ponCiudad(u, ciudad, cp);
        return ok("Datos actualizados");
    }

    /** A chosen city brings its postal code unless one was sent; a postal code alone is kept too. */
    static void ponCiudad(User u, Catalog.Ciudad ciudad, String cp) {
        if (ciudad != null) {
            u.ciudad = ciudad;
            u.codigoPostal = blank(cp) ? ciudad.codigoPostal() : cp;
        } else if (!blank(cp)) {
            u.codigoPostal = cp;
        }
    }

    /** Gives the client role (2) to a logged-in user; errors as a plain string (MainActivity reads it). */
    static Res addRolCliente(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return fail(NO_AUTH);
        String actual = Api.decrypt(r.p("actual_password"));
        if (actual == null || !u.checkPassword(actual)) return fail("La contraseña no es correcta");
        if (u.is(Model.CLIENTE)) return fail("Ya puedes publicar tareas: ya eres ofertante");
        Errs e = new Errs();
        String usuario = usuario(api, e, r, SI_PRESENTE, u);
        String email = email(api, e, r, SI_PRESENTE, u);
        String nombre = texto(e, r, "nombre", SI_PRESENTE, "El nombre");
        String apellidos = texto(e, r, "apellidos", SI_PRESENTE, "Los apellidos");
        String telefono = texto(e, r, "telefono", SI_PRESENTE, "El teléfono");
        Catalog.Ciudad ciudad = ciudad(api, e, r, SI_PRESENTE);
        String cp = texto(e, r, "codigoPostal", OPCIONAL, "");
        if (e.any()) return fail(String.join("\n", e.msgs));
        if (usuario != null) u.usuario = usuario;
        if (email != null) u.email = email;
        if (nombre != null) u.nombre = nombre;
        if (apellidos != null) u.apellidos = apellidos;
        if (telefono != null) u.telefono = telefono;
        if (ciudad != null) u.ciudad = ciudad;
        if (!blank(cp)) u.codigoPostal = cp;
        u.roles.add(Model.CLIENTE);
        return ok(sesion(u, "Ya puedes publicar tareas"));
    }

    /** Gives the realizador role (3) to a logged-in user. */
    static Res addRolProveedor(Api api, Req r) {
        Errs e = new Errs();
        User u = api.auth(r);
        if (u == null) {
            e.add("token", "invalid", NO_AUTH);
            return e.res();
        }
        if (u.is(Model.REALIZADOR)) {
            e.add("roles", "recordFound", "Ya eres realizador");
            return e.res();
        }
        DatosRealizador d = datosRealizador(api, e, r, true);
        String email = email(api, e, r, SI_PRESENTE, u);
        if (e.any()) return e.res();
        aplicarRealizador(u, d);
        if (email != null) u.email = email;
        u.roles.add(Model.REALIZADOR);
        return ok(sesion(u, "Ya eres realizador"));
    }

    static Res updateFicha(Api api, Req r) {
        Errs e = new Errs();
        User u = api.auth(r);
        if (u == null) {
            e.add("token", "invalid", NO_AUTH);
            return e.res();
        }
        if (!u.is(Model.REALIZADOR)) {
            e.add("roles", "noRecordFound", "No eres realizador");
            return e.res();
        }
        DatosRealizador d = datosRealizador(api, e, r, false);
        String email = email(api, e, r, SI_PRESENTE, u);
        String telefono = texto(e, r, "telefono", SI_PRESENTE, "El teléfono");
        Catalog.Ciudad ciudad = ciudad(api, e, r, SI_PRESENTE);
        String cp = texto(e, r, "codigoPostal", OPCIONAL, "");
        if (e.any()) return e.res();
        aplicarRealizador(u, d);
        if (email != null) u.email = email;
        if (telefono != null) u.telefono = telefono;
        ponCiudad(u, ciudad, cp);
        return ok("Ficha actualizada");
    }

    static Res getFicha(Api api, Req r) {
        if (api.auth(r) == null) return fail(NO_AUTH);
        User u = api.users.get(Api.trim(r.p("id")));
        if (u == null || !u.is(Model.REALIZADOR)) return fail("No existe ese realizador");
        return ok(api.ficha(u, false));
    }

    /** Realizador search: prov (province id), cname (city name), prof (profession id), page. */
    static Res buscar(Api api, Req r) {
        User me = api.auth(r);
        if (me == null) return Res.ok(Api.emptyPaged(NO_AUTH, true));
        String prov = Api.trim(r.p("prov")), cname = Api.trim(r.p("cname")), prof = Api.trim(r.p("prof"));
        List<User> found = new ArrayList<>();
        for (User u : api.users.values()) {
            if (u == me || !u.is(Model.REALIZADOR)) continue;
            if (!blank(prov) && !u.ciudad.provinciaId().equals(prov)) continue;
            if (!blank(cname) && !u.ciudad.nombre().equalsIgnoreCase(cname)) continue;
            if (!blank(prof) && !u.profesiones.contains(prof)) continue;
            found.add(u);
        }
        return Res.ok(Api.paged(found, r, u -> u.id, u -> api.ficha(u, true), true));
    }

    // ---------------------------------------------------------------- notices

    /** Open tasks offered to a realizador: his province, one of his professions, not his, not ignored, not yet bid on. */
    static List<Tarea> tareasParaRealizador(Api api, User u) {
        LocalDate hoy = Api.hoy();
        List<Tarea> out = new ArrayList<>();
        for (Tarea t : api.tareas.values()) {
            if (!t.abierta(hoy) || t.owner == u || u.tareasIgnoradas.contains(t.id)) continue;
            if (!t.ciudad.provinciaId().equals(u.ciudad.provinciaId())) continue;
            if (t.profesiones.stream().noneMatch(u.profesiones::contains)) continue;
            if (t.ofertas.stream().anyMatch(o -> o.realizador == u)) continue;
            out.add(t);
        }
        out.sort((a, b) -> b.id - a.id);
        return out;
    }

    static int noLeidos(Api api, User u) {
        int n = 0;
        for (Mensaje m : api.mensajes.values()) if (m.destino == u && !m.leido) n++;
        return n;
    }

    static Res avisos(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return fail(NO_AUTH);
        int tipo = Api.intParam(r.p("tipo"), u.is(Model.REALIZADOR) ? Model.REALIZADOR : Model.CLIENTE);
        if (tipo != Model.CLIENTE && tipo != Model.REALIZADOR) return fail("Tipo de aviso desconocido");
        if (!u.is(tipo)) return fail(tipo == Model.REALIZADOR ? "No eres realizador" : "No eres ofertante");
        LocalDate hoy = Api.hoy();
        JsonObject res = new JsonObject();
        if (tipo == Model.REALIZADOR) {
            List<Tarea> zona = tareasParaRealizador(api, u);
            JsonArray ids = new JsonArray();
            zona.forEach(t -> ids.add(t.referencia));
            // The app drops the last 6 characters of msg (the original ended it with "<br />").
            String msg = zona.size() + (zona.size() == 1 ? " tarea nueva en tu zona" : " tareas nuevas en tu zona") + "<br />";
            res.add("ofertas-zona", obj("msg", msg, "num", zona.size(), "avisos", ids));
            JsonArray pujas = new JsonArray();
            for (Oferta o : api.ofertas.values()) {
                if (o.realizador == u && Model.PENDIENTE.equals(o.estado) && o.tarea.abierta(hoy)) {
                    pujas.add(obj("id", o.id, "referencia", o.tarea.referencia, "precio", o.precio));
                }
            }
            res.add("tareas-con-pujas", obj("avisos", pujas));
        } else {
            JsonArray nuevas = new JsonArray(), caducan = new JsonArray();
            for (Tarea t : api.tareas.values()) {
                if (t.owner != u || !t.abierta(hoy)) continue;
                for (Oferta o : t.ofertas) {
                    if (Model.PENDIENTE.equals(o.estado)) nuevas.add(obj("id", o.id, "referencia", t.referencia, "precio", o.precio));
                }
                if (!t.fechaCaducidad.isAfter(hoy.plusDays(Api.DIAS_CADUCAN))) {
                    caducan.add(obj("id", t.id, "referencia", t.referencia, "fechaCaducidad", Api.fmt(t.fechaCaducidad)));
                }
            }
            res.add("ofertas-nuevas-recibidas", obj("avisos", nuevas));
            res.add("tareas-prox-caducan", obj("avisos", caducan));
        }
        res.add("mensajes-no-leidos", obj("num", noLeidos(api, u)));
        return ok(res);
    }

    // ---------------------------------------------------------------- push devices

    static Res registrarDispositivo(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return fail(NO_AUTH);
        String device = Api.nz(Api.trim(r.p("device_id"))), sender = Api.nz(Api.trim(r.p("sender_id")));
        if (device.isEmpty() && sender.isEmpty()) return fail("Falta el identificador del dispositivo");
        String key = device.isEmpty() ? "sender:" + sender : device;
        api.dispositivos.put(key, new Model.Dispositivo(device, sender, Api.nz(r.p("tipo")), u.id));
        return ok("Dispositivo registrado");
    }

    /** Works with a stale token too: removes by device_id / sender_id (or, lacking both, the token's devices). */
    static Res eliminarDispositivo(Api api, Req r) {
        String device = Api.nz(Api.trim(r.p("device_id"))), sender = Api.nz(Api.trim(r.p("sender_id")));
        User u = api.auth(r);
        if (device.isEmpty() && sender.isEmpty() && u == null) return fail("Falta el identificador del dispositivo");
        boolean removed = api.dispositivos.values().removeIf(d ->
                (!device.isEmpty() && device.equals(d.deviceId()))
                        || (!sender.isEmpty() && sender.equals(d.senderId()))
                        || (device.isEmpty() && sender.isEmpty() && d.userId().equals(u.id)));
        return ok(removed ? "Dispositivo eliminado" : "El dispositivo no estaba registrado");
    }

    // ---------------------------------------------------------------- catalogs

    static Res lista(List<JsonObject> items) {
        return Res.ok(obj("num_results", items.size(), "data", items));
    }

    /** Cities of a province (pid); distinct=1 keeps one row per name (the first id). */
    static Res ciudades(Api api, Req r) {
        String pid = Api.trim(r.p("pid"));
        boolean distinct = "1".equals(Api.trim(r.p("distinct")));
        Set<String> seen = new LinkedHashSet<>();
        List<JsonObject> out = new ArrayList<>();
        for (Catalog.Ciudad c : api.catalog.ciudades.values()) {
            if (!blank(pid) && !c.provinciaId().equals(pid)) continue;
            if (distinct && !seen.add(c.provinciaId() + "|" + c.nombre().toLowerCase(Locale.ROOT))) continue;
            out.add(api.ciudad(c));
        }
        return lista(out);
    }

    /** One element per city of the postal code, each wrapped in its province. */
    static Res ciudadesPorCp(Api api, Req r) {
        String cp = Api.nz(Api.trim(r.p("cp")));
        List<JsonObject> out = new ArrayList<>();
        for (Catalog.Ciudad c : api.catalog.ciudades.values()) {
            if (!c.codigoPostal().equals(cp)) continue;
            Catalog.Provincia p = api.catalog.provinciaOf(c);
            out.add(obj("provincia", obj("id", p.id(), "nombre", p.nombre(), "ciudades", api.ciudad(c))));
        }
        return lista(out);
    }

    /** Ratings of the realizador pid (matched by his user name in data.json); data is an array. */
    static Res valoraciones(Api api, Req r) {
        if (api.auth(r) == null) {
            JsonObject o = obj("error", 1, "msg", NO_AUTH, "num_results", 0);
            o.add("data", new JsonArray());
            return Res.ok(o);
        }
        User u = api.users.get(Api.nz(Api.trim(r.p("pid"))));
        List<JsonObject> out = new ArrayList<>();
        if (u != null && u.is(Model.REALIZADOR)) {
            for (Catalog.Valoracion v : api.catalog.valoraciones) {
                if (v.usuario().equalsIgnoreCase(u.usuario)) out.add(obj("puntuacion", v.puntuacion(), "titulo", v.titulo()));
            }
        }
        return lista(out);
    }
}
