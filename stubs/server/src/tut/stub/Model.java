// Replacement server standing in for the app's unavailable REST API (for tests and runs): in-memory records.
package tut.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The records kept in memory for the run (no persistence). */
final class Model {
    private Model() { }

    static final SecureRandom RANDOM = new SecureRandom();

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static final int CLIENTE = 2, REALIZADOR = 3;

    static final class User {
        String id, usuario, email, nombre = "", apellidos = "", telefono = "", codigoPostal = "";
        Catalog.Ciudad ciudad;
        String token;
        private String salt, passHash;
        final TreeSet<Integer> roles = new TreeSet<>();
        // realizador data (meaningful once roles contains 3)
        String nombreComercial = "", radioAccion = "", web = "", twitterUrl = "", youtubeUrl = "",
                facebookUrl = "", linkedinUrl = "", experiencia = "";
        String fotoLogo, fotoFondo; // URLs of uploaded images, null when none
        List<String> profesiones = new ArrayList<>(); // profession ids
        final Set<Integer> tareasIgnoradas = new HashSet<>();
        String resetCode; // last password-reset request

        void setPassword(String plain) {
            salt = randomHex(8);
            passHash = hash(salt, plain);
        }

        boolean checkPassword(String plain) {
            return plain != null && passHash != null && MessageDigest.isEqual(
                    passHash.getBytes(StandardCharsets.US_ASCII), hash(salt, plain).getBytes(StandardCharsets.US_ASCII));
        }

        boolean is(int rol) { return roles.contains(rol); }

        private static String hash(String salt, String plain) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                return HexFormat.of().formatHex(md.digest((salt + ":" + plain).getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Tarea {
        int id;
        String referencia;
        User owner;
        String descripcion, codigoPostal, precio = "";
        Catalog.Ciudad ciudad;
        List<String> profesiones = new ArrayList<>();
        LocalDate fechaPublicacion, fechaCaducidad;
        int urgente;
        String adjunto; // URL or null
        Oferta aceptada; // the accepted offer, null while none
        final List<Oferta> ofertas = new ArrayList<>(); // in arrival order

        /** Still taking offers: none accepted and the deadline not passed. */
        boolean abierta(LocalDate hoy) {
            return aceptada == null && !fechaCaducidad.isBefore(hoy);
        }
    }

    static final String PENDIENTE = "pendiente", ACEPTADA = "aceptada", RECHAZADA = "rechazada";

    static final class Oferta {
        String id;
        Tarea tarea;
        User realizador;
        String precio, observaciones;
        String adjunto; // URL or null
        String estado = PENDIENTE;
        LocalDate fechaPublicacion, fechaAceptacion;
    }

    static final class Mensaje {
        String id, asunto, cuerpo;
        User origen, destino;
        LocalDateTime fecha;
        boolean leido;
        String ofertaId; // offer the conversation is about, if any
    }

    record Dispositivo(String deviceId, String senderId, String tipo, String userId) { }

    record Denuncia(int tareaId, String nombre, String email, String telefono, String mensaje, LocalDateTime fecha) { }

    record Adjunto(String name, String filename, String contentType, byte[] data) { }
}
