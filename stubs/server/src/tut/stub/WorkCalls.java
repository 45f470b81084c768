// Replacement server standing in for the app's unavailable REST API (for tests and runs): tasks, offers, messages.
package tut.stub;

import tut.stub.Model.Mensaje;
import tut.stub.Model.Oferta;
import tut.stub.Model.Tarea;
import tut.stub.Model.User;
import tut.stub.StubServer.Req;
import tut.stub.StubServer.Res;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static tut.stub.Api.blank;
import static tut.stub.Api.fail;
import static tut.stub.Api.ok;
import static tut.stub.StubServer.obj;
import static tut.stub.UserCalls.NO_AUTH;

/** /tareas/*, /ofertas/*, /mensajes/*. */
final class WorkCalls {
    private WorkCalls() { }

    static void register(Api api) {
        api.route("/tareas", r -> tareas(api, r));
        api.route("/tareas/get", r -> tarea(api, r));
        api.route("/tareas/create", r -> guardarTarea(api, r, true));
        api.route("/tareas/update", r -> guardarTarea(api, r, false));
        api.route("/tareas/delete", r -> borrarTarea(api, r));
        api.route("/tareas/get-by-cliente", r -> tareasCliente(api, r));
        api.route("/tareas/get-by-proveedor", r -> tareasProveedor(api, r));
        api.route("/tareas/ignore", r -> ignorar(api, r));
        api.route("/tareas/denunciar", r -> denunciar(api, r));
        api.route("/ofertas", r -> ofertasRealizador(api, r));
        api.route("/ofertas/get", r -> oferta(api, r));
        api.route("/ofertas/create", r -> crearOferta(api, r));
        api.route("/ofertas/update", r -> modificarOferta(api, r));
        api.route("/ofertas/delete", r -> borrarOferta(api, r));
        api.route("/ofertas/aceptar", r -> decidir(api, r, true));
        api.route("/ofertas/rechazar", r -> decidir(api, r, false));
        api.route("/mensajes", r -> bandeja(api, r));
        api.route("/mensajes/cambiar", r -> cambiarLeido(api, r));
        api.route("/mensajes/delete", r -> borrarMensaje(api, r));
        api.route("/mensajes/create", r -> enviarMensaje(api, r));
    }

    static List<Tarea> recientesPrimero(List<Tarea> l) {
        l.sort((a, b) -> b.id - a.id);
        return l;
    }

    static Tarea tareaPorId(Api api, String id) {
        if (blank(id)) return null;
        try {
            return api.tareas.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- tasks

    /** Public list and search: open tasks; filters prov (province id), cname (city name), prof (profession id). */
    static Res tareas(Api api, Req r) {
        String prov = Api.trim(r.p("prov")), cname = Api.trim(r.p("cname")), prof = Api.trim(r.p("prof"));
        LocalDate hoy = Api.hoy();
        List<Tarea> found = new ArrayList<>();
        for (Tarea t : api.tareas.values()) {
            if (!t.abierta(hoy)) continue;
            if (!blank(prov) && !t.ciudad.provinciaId().equals(prov)) continue;
            if (!blank(cname) && !t.ciudad.nombre().equalsIgnoreCase(cname)) continue;
            if (!blank(prof) && !t.profesiones.contains(prof)) continue;
            found.add(t);
        }
        return Res.ok(Api.paged(recientesPrimero(found), r, t -> String.valueOf(t.id), api::tareaPublica, false));
    }

    /** One task by id or by ref (referencia). */
    static Res tarea(Api api, Req r) {
        if (api.auth(r) == null) return fail(NO_AUTH);
        Tarea t = tareaPorId(api, r.p("id"));
        String ref = Api.trim(r.p("ref"));
        if (t == null && !blank(ref)) {
            for (Tarea x : api.tareas.values()) if (x.referencia.equalsIgnoreCase(ref)) t = x;
        }
        return t == null ? fail("La tarea no existe") : ok(api.tareaDetalle(t));
    }

    /** tareas/create and tareas/update (multipart). */
    static Res guardarTarea(Api api, Req r, boolean nueva) {
        User u = api.auth(r);
        if (u == null) return fail(NO_AUTH);
        Tarea t = null;
        if (!nueva) {
            t = tareaPorId(api, r.p("id"));
            if (t == null) return fail("La tarea no existe");
            if (t.owner != u) return fail("Solo el autor puede modificar la tarea");
        } else if (!u.is(Model.CLIENTE)) {
            return fail("Debes darte de alta como ofertante para publicar tareas");
        }
        int mode = nueva ? UserCalls.OBLIGATORIO : UserCalls.SI_PRESENTE;
        Api.Errs e = new Api.Errs();
        String descripcion = UserCalls.texto(e, r, "descripcion", mode, "La descripción");
        List<String> profs = UserCalls.profesiones(api, e, r, mode);
        Catalog.Ciudad ciudad = UserCalls.ciudad(api, e, r, mode);
        String cp = UserCalls.texto(e, r, "codigoPostal", UserCalls.OPCIONAL, "");
        String precio = UserCalls.texto(e, r, "precio", UserCalls.OPCIONAL, "");
        if (!blank(precio) && !precio.matches("\\d+([.,]\\d{1,2})?")) e.add("precio", "notFloat", "El precio debe ser un número");
        // The publication date is taken from the app on create (it sends today) and kept on update.
        LocalDate pub = !nueva || r.p("fechaPublicacion") == null ? null : Api.parseDate(r.p("fechaPublicacion"));
        if (nueva && r.p("fechaPublicacion") != null && pub == null) e.add("fechaPublicacion", "dateInvalid", "Fecha de publicación no válida");
        LocalDate cad = r.p("fechaCaducidad") == null ? null : Api.parseDate(r.p("fechaCaducidad"));
        if (nueva && r.p("fechaCaducidad") == null || r.p("fechaCaducidad") != null && cad == null) {
            e.add("fechaCaducidad", "dateInvalid", "La fecha de caducidad no es válida");
        }
        LocalDate pubFinal = nueva ? (pub != null ? pub : Api.hoy()) : t.fechaPublicacion;
        LocalDate cadFinal = cad != null ? cad : (nueva ? null : t.fechaCaducidad);
        if (cadFinal != null && cadFinal.isBefore(pubFinal)) {
            e.add("fechaCaducidad", "dateInvalid", "La fecha de caducidad no puede ser anterior a la de publicación");
        }
        String urgente = Api.trim(r.p("urgente"));
        if (urgente != null && !urgente.matches("[01]")) e.add("urgente", "notInArray", "urgente debe ser 0 o 1");
        if (e.any()) return fail(String.join("\n", e.msgs));
        String[] adj = api.guardarAdjunto(r.files.get("adjunto"), false);
        if (adj[1] != null) return fail(adj[1]);

        if (nueva) {
            t = new Tarea();
            t.id = api.nextTarea++;
            t.referencia = String.format(Locale.ROOT, "T-%06d", t.id);
            t.owner = u;
            api.tareas.put(t.id, t);
        }
        if (descripcion != null) t.descripcion = descripcion;
        if (profs != null) t.profesiones = new ArrayList<>(profs);
        if (ciudad != null) {
            t.ciudad = ciudad;
            t.codigoPostal = blank(cp) ? ciudad.codigoPostal() : cp;
        } else if (!blank(cp)) {
            t.codigoPostal = cp;
        }
        if (precio != null) t.precio = precio;
        t.fechaPublicacion = pubFinal;
        t.fechaCaducidad = cadFinal;
        if (urgente != null) t.urgente = Integer.parseInt(urgente);
        if (adj[0] != null || "1".equals(Api.trim(r.p("borrar_adjunto")))) {
            api.borrarAdjunto(t.adjunto);
            t.adjunto = adj[0];
        }
        if (nueva) return ok(obj("msg", "Tarea publicada", "ref", t.referencia, "id", String.valueOf(t.id)));
        return ok("Tarea modificada");
    }

    static Res borrarTarea(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return fail(NO_AUTH);
        Tarea t = tareaPorId(api, r.p("id"));
        if (t == null) return fail("La tarea no existe");
        if (t.owner != u) return fail("Solo el autor puede eliminar la tarea");
        api.tareas.remove(t.id);
        api.borrarAdjunto(t.adjunto);
        for (Oferta o : t.ofertas) {
            api.ofertas.remove(o.id);
            api.borrarAdjunto(o.adjunto);
        }
        return ok("Tarea eliminada");
    }

    /**
     * The owner's tasks by estado: en_proceso = deadline not passed (accepted ones included),
     * finalizadas = deadline passed, caducan = still open and expiring within DIAS_CADUCAN days;
     * absent or other = all.
     */
    static Res tareasCliente(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return Res.ok(Api.emptyPaged(NO_AUTH, false));
        String estado = Api.nz(Api.trim(r.p("estado")));
        LocalDate hoy = Api.hoy();
        List<Tarea> found = new ArrayList<>();
        for (Tarea t : api.tareas.values()) {
            if (t.owner != u) continue;
            boolean vigente = !t.fechaCaducidad.isBefore(hoy);
            boolean keep = switch (estado) {
                case "en_proceso" -> vigente;
                case "finalizadas" -> !vigente;
                case "caducan" -> t.abierta(hoy) && !t.fechaCaducidad.isAfter(hoy.plusDays(Api.DIAS_CADUCAN));
                default -> true;
            };
            if (keep) found.add(t);
        }
        return Res.ok(Api.paged(recientesPrimero(found), r, t -> String.valueOf(t.id), api::tareaCliente, false));
    }

    static Res tareasProveedor(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return Res.ok(Api.emptyPaged(NO_AUTH, false));
        if (!u.is(Model.REALIZADOR)) return Res.ok(Api.emptyPaged("No eres realizador", false));
        return Res.ok(Api.paged(UserCalls.tareasParaRealizador(api, u), r, t -> String.valueOf(t.id), api::tareaBase, false));
    }

    static Res ignorar(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return fail(NO_AUTH);
        Tarea t = tareaPorId(api, r.p("id"));
        if (t == null) return fail("La tarea no existe");
        if (!u.tareasIgnoradas.add(t.id)) return fail("Ya habías ignorado esta tarea");
        return ok("Tarea ignorada");
    }

    /** Report of a task; no token (nombre and email identify the reporter). */
    static Res denunciar(Api api, Req r) {
        Tarea t = tareaPorId(api, r.p("id"));
        if (t == null) return fail("La tarea no existe");
        if (blank(r.p("mensaje"))) return fail("Debes explicar el motivo de la denuncia");
        if (blank(r.p("telefono")) && blank(r.p("email"))) return fail("Debes facilitar un teléfono o un e-mail");
        api.denuncias.add(new Model.Denuncia(t.id, Api.nz(r.p("nombre")), Api.nz(r.p("email")),
                Api.nz(r.p("telefono")), r.p("mensaje").trim(), LocalDateTime.now()));
        return ok("Denuncia enviada");
    }

    // ---------------------------------------------------------------- offers

    /** A realizador's offers; estado: enviadas (pending on open tasks), aceptadas, rechazadas, or all. */
    static Res ofertasRealizador(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return Res.ok(Api.emptyPaged(NO_AUTH, false));
        String estado = Api.nz(Api.trim(r.p("estado"))).toLowerCase(Locale.ROOT);
        LocalDate hoy = Api.hoy();
        List<Oferta> found = new ArrayList<>();
        for (Oferta o : api.ofertas.values()) {
            if (o.realizador != u) continue;
            boolean keep = switch (estado) {
                case "enviadas", "pendientes", "pendiente" -> Model.PENDIENTE.equals(o.estado) && o.tarea.abierta(hoy);
                case "aceptadas", "aceptada" -> Model.ACEPTADA.equals(o.estado);
                case "rechazadas", "rechazada" -> Model.RECHAZADA.equals(o.estado);
                default -> true;
            };
            if (keep) found.add(o);
        }
        found.sort((a, b) -> Integer.parseInt(b.id) - Integer.parseInt(a.id));
        return Res.ok(Api.paged(found, r, o -> o.id, o -> api.oferta(o, true), false));
    }

    /** An offer, for its realizador or the owner of its task. */
    static Res oferta(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return fail(NO_AUTH);
        Oferta o = api.ofertas.get(Api.nz(Api.trim(r.p("id"))));
        if (o == null || (o.realizador != u && o.tarea.owner != u)) return fail("La oferta no existe");
        return ok(api.oferta(o, true));
    }

    static Res crearOferta(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return fail(NO_AUTH);
        if (!u.is(Model.REALIZADOR)) return fail("Debes darte de alta como realizador para hacer ofertas");
        String ref = Api.trim(r.p("referencia"));
        Tarea t = null;
        for (Tarea x : api.tareas.values()) if (!blank(ref) && x.referencia.equalsIgnoreCase(ref)) t = x;
        if (t == null) return fail("La tarea no existe");
        if (t.owner == u) return fail("No puedes hacer una oferta a tu propia tarea");
        if (!t.abierta(Api.hoy())) return fail("La tarea ya no admite ofertas");
        for (Oferta o : t.ofertas) if (o.realizador == u) return fail("Ya has hecho una oferta a esta tarea");
        String precio = Api.trim(r.p("precio"));
        if (blank(precio)) return fail("El monto es obligatorio");
        if (!precio.matches("\\d+([.,]\\d{1,2})?")) return fail("El monto debe ser un número");
        String[] adj = api.guardarAdjunto(r.files.get("adjunto"), false);
        if (adj[1] != null) return fail(adj[1]);
        Oferta o = new Oferta();
        o.id = String.valueOf(api.nextOferta++);
        o.tarea = t;
        o.realizador = u;
        o.precio = precio;
        o.observaciones = Api.nz(Api.trim(r.p("observaciones")));
        o.adjunto = adj[0];
        o.fechaPublicacion = Api.hoy();
        t.ofertas.add(o);
        api.ofertas.put(o.id, o);
        return ok(obj("msg", "Oferta enviada", "id", o.id));
    }

    /** Update by its realizador while not accepted; a rejected offer becomes a new pending one. */
    static Res modificarOferta(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return fail(NO_AUTH);
        Oferta o = api.ofertas.get(Api.nz(Api.trim(r.p("id"))));
        if (o == null || o.realizador != u) return fail("La oferta no existe");
        if (Model.ACEPTADA.equals(o.estado)) return fail("La oferta ya fue aceptada");
        if (!o.tarea.abierta(Api.hoy())) return fail("La tarea ya no admite ofertas");
        String precio = Api.trim(r.p("precio"));
        if (precio != null && !precio.matches("\\d+([.,]\\d{1,2})?")) return fail("El monto debe ser un número");
        String[] adj = api.guardarAdjunto(r.files.get("adjunto"), false);
        if (adj[1] != null) return fail(adj[1]);
        if (precio != null) o.precio = precio;
        if (r.p("observaciones") != null) o.observaciones = r.p("observaciones").trim();
        if (adj[0] != null || "1".equals(Api.trim(r.p("borrar_adjunto")))) {
            api.borrarAdjunto(o.adjunto);
            o.adjunto = adj[0];
        }
        if (Model.RECHAZADA.equals(o.estado)) {
            o.estado = Model.PENDIENTE;
            o.fechaPublicacion = Api.hoy();
        }
        return ok("Oferta actualizada");
    }

    static Res borrarOferta(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return fail(NO_AUTH);
        Oferta o = api.ofertas.get(Api.nz(Api.trim(r.p("id"))));
        if (o == null || o.realizador != u) return fail("La oferta no existe");
        if (Model.ACEPTADA.equals(o.estado)) return fail("No puedes eliminar una oferta aceptada");
        api.ofertas.remove(o.id);
        o.tarea.ofertas.remove(o);
        api.borrarAdjunto(o.adjunto);
        return ok("Oferta eliminada");
    }

    /** The task owner accepts (closing the task) or rejects a pending offer. */
    static Res decidir(Api api, Req r, boolean aceptar) {
        User u = api.auth(r);
        if (u == null) return fail(NO_AUTH);
        Oferta o = api.ofertas.get(Api.nz(Api.trim(r.p("id"))));
        if (o == null || o.tarea.owner != u) return fail("La oferta no existe");
        if (Model.ACEPTADA.equals(o.estado)) return fail("La oferta ya fue aceptada");
        if (Model.RECHAZADA.equals(o.estado)) return fail("La oferta ya fue rechazada");
        if (!aceptar) {
            o.estado = Model.RECHAZADA;
            return ok("Oferta rechazada");
        }
        if (o.tarea.aceptada != null) return fail("La tarea ya tiene una oferta aceptada");
        if (o.tarea.fechaCaducidad.isBefore(Api.hoy())) return fail("La tarea ha caducado");
        o.estado = Model.ACEPTADA;
        o.fechaAceptacion = Api.hoy();
        o.tarea.aceptada = o;
        return ok("Oferta aceptada");
    }

    // ---------------------------------------------------------------- messages

    static Res bandeja(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return Res.ok(Api.emptyPaged(NO_AUTH, false));
        List<Mensaje> inbox = new ArrayList<>();
        for (Mensaje m : api.mensajes.values()) if (m.destino == u) inbox.add(m);
        inbox.sort((a, b) -> Integer.parseInt(b.id) - Integer.parseInt(a.id));
        return Res.ok(Api.paged(inbox, r, m -> m.id, api::mensaje, false));
    }

    static Res cambiarLeido(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return fail(NO_AUTH);
        Mensaje m = api.mensajes.get(Api.nz(Api.trim(r.p("id"))));
        if (m == null || m.destino != u) return fail("El mensaje no existe");
        m.leido = !m.leido;
        var res = Api.ok(m.leido ? "Mensaje marcado como leído" : "Mensaje marcado como no leído");
        res.json().getAsJsonObject().addProperty("leido", m.leido ? "1" : "0");
        return res;
    }

    static Res borrarMensaje(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return fail(NO_AUTH);
        Mensaje m = api.mensajes.get(Api.nz(Api.trim(r.p("id"))));
        if (m == null || m.destino != u) return fail("El mensaje no existe");
        api.mensajes.remove(m.id);
        return ok("Mensaje eliminado");
    }

    /** Sends to the other side of an offer (oid), as a reply (mid) or to a user (uid). */
    static Res enviarMensaje(Api api, Req r) {
        User u = api.auth(r);
        if (u == null) return fail(NO_AUTH);
        String mid = Api.trim(r.p("mid")), oid = Api.trim(r.p("oid")), uid = Api.trim(r.p("uid"));
        String asunto = Api.trim(r.p("asunto")), cuerpo = Api.trim(r.p("cuerpo"));
        User destino;
        String ofertaId = null;
        if (!blank(mid)) {
            Mensaje orig = api.mensajes.get(mid);
            if (orig == null || (orig.destino != u && orig.origen != u)) return fail("El mensaje no existe");
            destino = orig.destino == u ? orig.origen : orig.destino;
            ofertaId = orig.ofertaId;
            if (blank(asunto)) asunto = orig.asunto;
        } else if (!blank(oid)) {
            Oferta o = api.ofertas.get(oid);
            if (o == null || (o.tarea.owner != u && o.realizador != u)) return fail("La oferta no existe");
            destino = o.tarea.owner == u ? o.realizador : o.tarea.owner;
            ofertaId = o.id;
        } else if (!blank(uid)) {
            destino = api.users.get(uid);
            if (destino == null) return fail("El usuario no existe");
        } else {
            return fail("Falta el destinatario (mid, oid o uid)");
        }
        if (destino == u) return fail("No puedes enviarte un mensaje a ti mismo");
        if (blank(asunto)) return fail("El asunto es obligatorio");
        if (blank(cuerpo)) return fail("El cuerpo del mensaje es obligatorio");
        Mensaje m = new Mensaje();
        m.id = String.valueOf(api.nextMensaje++);
        m.origen = u;
        m.destino = destino;
        m.asunto = asunto;
        m.cuerpo = cuerpo;
        m.fecha = LocalDateTime.now();
        m.ofertaId = ofertaId;
        api.mensajes.put(m.id, m);
        return ok("Mensaje enviado");
    }
}
