// Replacement server standing in for the app's unavailable REST API (for tests and runs): catalogs read from data.json.
package tut.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Provinces, cities (with postal code), professions and ratings of the data file. Read-only. */
final class Catalog {

    /**
     * load fills insertion-ordered maps keyed by id from data.json; ratings are optional, and a
     * city naming an unknown province aborts with IOException, so provinciaOf finds each loaded
     * city's province.
     */
    record Provincia(String id, String nombre) { }

    record Ciudad(String id, String nombre, String codigoPostal, String provinciaId) { }

    record Profesion(String id, String nombre) { }

    /** A rating of the realizador whose user name is {@code usuario}; titulo may be null. */
    record Valoracion(String usuario, String puntuacion, String titulo) { }

    final Map<String, Provincia> provincias = new LinkedHashMap<>();
    final Map<String, Ciudad> ciudades = new LinkedHashMap<>();
    final Map<String, Profesion> profesiones = new LinkedHashMap<>();
    final List<Valoracion> valoraciones = new ArrayList<>();

    static Catalog load(Path file) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        Catalog c = new Catalog();
        for (JsonElement e : root.getAsJsonArray("provincias")) {
            JsonObject o = e.getAsJsonObject();
            c.provincias.put(s(o, "id"), new Provincia(s(o, "id"), s(o, "nombre")));
        }
        for (JsonElement e : root.getAsJsonArray("ciudades")) {
            JsonObject o = e.getAsJsonObject();
            Ciudad city = new Ciudad(s(o, "id"), s(o, "nombre"), s(o, "codigoPostal"), s(o, "provincia"));
            if (!c.provincias.containsKey(city.provinciaId())) {
                throw new IOException("data.json: city " + city.id() + " names an unknown province");
            }
            c.ciudades.put(city.id(), city);
        }
        for (JsonElement e : root.getAsJsonArray("profesiones")) {
            JsonObject o = e.getAsJsonObject();
            c.profesiones.put(s(o, "id"), new Profesion(s(o, "id"), s(o, "nombre")));
        }
        if (root.has("valoraciones")) {
            for (JsonElement e : root.getAsJsonArray("valoraciones")) {
                JsonObject o = e.getAsJsonObject();
                c.valoraciones.add(new Valoracion(s(o, "usuario"), s(o, "puntuacion"), s(o, "titulo")));
            }
        }
        return c;
    }

    /**
     * Absent keys and JSON nulls give null; numbers come back as text.
     */
    private static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    Provincia provinciaOf(Ciudad c) {
        return provincias.get(c.provinciaId());
    }
}
