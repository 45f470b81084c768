// Replacement server standing in for the app's unavailable REST API (for tests and runs): listeners, parsing, routing.
package tut.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Entry point. Usage: {@code StubServer [httpPort [httpsPort]]}; environment variables
 * STUB_HTTP_PORT, STUB_HTTPS_PORT (defaults 80, 443), STUB_BIND (127.0.0.1),
 * STUB_KEYSTORE (target/stub-server/stubs.jks, password changeit), STUB_DATA
 * (stubs/server/data.json) and STUB_PUBLIC_BASE (base URL of served attachments).
 */
public final class StubServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final int MAX_BODY = 16 * 1024 * 1024;

    /** A parsed request: every parameter (query, form or multipart text part) and every file part. */
    static final class Req {
        final String method, path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Upload> files = new LinkedHashMap<>();

        Req(String method, String path) { this.method = method; this.path = path; }

        /** Absent parameter means null. */
        String p(String name) { return params.get(name); }
    }

    /** An uploaded file part. */
    record Upload(String filename, String contentType, byte[] data) { }

    /** An answer: HTTP status, JSON body (or raw bytes for served files). */
    record Res(int status, JsonElement json, byte[] raw, String contentType) {
        static Res ok(JsonElement json) { return new Res(200, json, null, null); }
        static Res status(int status, JsonElement json) { return new Res(status, json, null, null); }
        static Res file(byte[] data, String type) { return new Res(200, null, data, type); }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = Integer.parseInt(args.length > 0 ? args[0] : env("STUB_HTTP_PORT", "80"));
        int httpsPort = Integer.parseInt(args.length > 1 ? args[1] : env("STUB_HTTPS_PORT", "443"));
        String bind = env("STUB_BIND", "127.0.0.1");
        String keystore = env("STUB_KEYSTORE", "target/stub-server/stubs.jks");
        String data = env("STUB_DATA", "stubs/server/data.json");
        String publicBase = env("STUB_PUBLIC_BASE",
                "http://www.service.example" + (httpPort == 80 ? "" : ":" + httpPort));

        Api api = new Api(Catalog.load(Path.of(data)), publicBase);

        HttpServer http = HttpServer.create(new InetSocketAddress(bind, httpPort), 64);
        http.createContext("/", ex -> handle(api, ex));
        http.setExecutor(Executors.newCachedThreadPool());

        HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, "changeit".toCharArray())));
        https.createContext("/", ex -> handle(api, ex));
        https.setExecutor(Executors.newCachedThreadPool());

        http.start();
        https.start();
        System.err.println("stub server: http " + bind + ":" + httpPort + ", https " + bind + ":" + httpsPort
                + ", attachments at " + publicBase + "/files/");
        System.out.println("stub server ready");
        System.out.flush();
    }

    private static String env(String name, String def) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }

    private static SSLContext sslContext(String keystore, char[] pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(Api api, HttpExchange ex) {
        Res res;
        try {
            Req req = parse(ex);
            res = api.dispatch(req);
        } catch (BadRequest e) {
            res = Res.status(400, Api.plainError(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.status(500, Api.plainError("Error interno: " + e));
        }
        try {
            byte[] body = res.raw() != null ? res.raw() : GSON.toJson(res.json()).getBytes(StandardCharsets.UTF_8);
            String type = res.raw() != null ? res.contentType() : "application/json; charset=UTF-8";
            ex.getResponseHeaders().set("Content-Type", type);
            boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
            ex.sendResponseHeaders(res.status(), head ? -1 : body.length);
            if (!head) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        } catch (IOException e) {
            // client went away
        } finally {
            ex.close();
        }
    }

    static final class BadRequest extends Exception {
        BadRequest(String m) { super(m); }
    }

    // ---------------------------------------------------------------- request parsing

    static Req parse(HttpExchange ex) throws IOException, BadRequest {
        Req req = new Req(ex.getRequestMethod().toUpperCase(Locale.ROOT), ex.getRequestURI().getRawPath());
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(ex.getRequestBody());
        if (body.length == 0) return req;
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String lct = ct == null ? "" : ct.toLowerCase(Locale.ROOT);
        if (lct.startsWith("multipart/")) {
            String boundary = headerParam(ct, "boundary");
            if (boundary == null) throw new BadRequest("multipart sin boundary");
            parseMultipart(body, boundary, req);
        } else if (lct.startsWith("application/x-www-form-urlencoded") || lct.isEmpty()) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), req.params);
        }
        return req;
    }

    private static byte[] readAll(InputStream in) throws IOException, BadRequest {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > MAX_BODY) throw new BadRequest("Petición demasiado grande");
        }
        return out.toByteArray();
    }

    /** key=value&... with URLDecoder (+ is a space); a key without '=' gets "". */
    static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                into.put(k, v);
            }
        }
    }

    /** Value of a header parameter such as boundary=... or name="...". */
    static String headerParam(String header, String name) {
        for (String piece : header.split(";")) {
            String t = piece.trim();
            int eq = t.indexOf('=');
            if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = t.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    /**
     * Multipart as Retrofit 1.9 writes it: each part has Content-Disposition (name, optional filename),
     * Content-Type, Content-Length and Content-Transfer-Encoding: binary headers. Text parts become
     * parameters (a JSON-typed part such as an int sent through the Gson converter is unwrapped when it
     * is a JSON string); parts with a filename become uploads.
     */
    static void parseMultipart(byte[] body, String boundary, Req req) throws BadRequest {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) throw new BadRequest("multipart mal formado");
        while (true) {
            pos += delim.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break; // closing delimiter
            pos = skipLineEnd(body, pos);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int sepLen = 4;
            if (headerEnd < 0) {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), pos);
                sepLen = 2;
            }
            if (headerEnd < 0) throw new BadRequest("multipart: cabeceras sin fin");
            Map<String, String> headers = new HashMap<>();
            for (String line : new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8).split("\r?\n")) {
                int c = line.indexOf(':');
                if (c > 0) headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
            int start = headerEnd + sepLen;
            int next = indexOf(body, delim, start);
            if (next < 0) throw new BadRequest("multipart sin delimitador final");
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            if (end < start) end = start;
            byte[] content = java.util.Arrays.copyOfRange(body, start, end);

            String disp = headers.getOrDefault("content-disposition", "");
            String name = headerParam(disp, "name");
            String filename = headerParam(disp, "filename");
            String type = headers.getOrDefault("content-type", "text/plain");
            if (name != null) {
                if (filename != null) {
                    // A form's empty file input (no name, no bytes) counts as absent.
                    if (!filename.isEmpty() || content.length > 0) req.files.put(name, new Upload(filename, type, content));
                } else {
                    String text = new String(content, StandardCharsets.UTF_8);
                    if (type.toLowerCase(Locale.ROOT).startsWith("application/json") && text.trim().startsWith("\"")) {
                        try {
                            text = GSON.fromJson(text, String.class);
                        } catch (RuntimeException ignored) {
                            // keep the raw text
                        }
                    }
                    req.params.put(name, text);
                }
            }
            pos = next;
        }
    }

    private static int skipLineEnd(byte[] b, int pos) {
        if (pos < b.length && b[pos] == '\r') pos++;
        if (pos < b.length && b[pos] == '\n') pos++;
        return pos;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Helper for handlers building JSON objects in one expression. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], Api.toJson(kv[i + 1]));
        return o;
    }
}
