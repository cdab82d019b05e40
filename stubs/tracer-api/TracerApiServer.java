/*
 * A stand-in for the upload API that the plugin posts mappings and native symbols to, which cannot be had here.
 * Runs with the JDK alone: java stubs/tracer-api/TracerApiServer.java PORT DIR (port 0 takes a free one). It listens
 * on 127.0.0.1, prints the port, and stores what it is sent under DIR:
 *   DIR/mapping/<package>/<buildUuid>/mapping.txt and upload.properties (the form's other fields);
 *   DIR/nativesymbol/<libName>/<libUid>/<libName>.sym
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class TracerApiServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern ITEM = Pattern.compile("\\{[^{}]*}");
    private static final Pattern SAFE_NAME = Pattern.compile("[\\w.-]+");

    private static Path dir;

    /** A request the API turns down: answered with its status and reason. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private interface Handler {
        String handle(HttpExchange exchange) throws Exception;
    }

    public static void main(String[] args) throws IOException {
        dir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/mapping/upload", exchange -> serve(exchange, TracerApiServer::uploadMapping));
        server.createContext("/api/nativesymbol/exists", exchange -> serve(exchange, TracerApiServer::symbolsExist));
        server.createContext("/api/nativesymbol/upload", exchange -> serve(exchange, TracerApiServer::uploadSymbols));
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    private static void serve(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        String body;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Refusal(405, "POST only");
            body = handler.handle(exchange);
        } catch (Refusal refusal) {
            status = refusal.status;
            body = refusal.getMessage();
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String uploadMapping(HttpExchange exchange) throws Exception {
        Map<String, byte[]> form = parseForm(exchange);
        String token = text(form, "mappingToken");
        Properties fields = new Properties();
        for (String name : new String[]{"versionName", "buildUuid", "package"}) fields.setProperty(name, text(form, name));
        if (form.containsKey("versionCode")) fields.setProperty("versionCode", text(form, "versionCode"));
        Path target = dir.resolve("mapping").resolve(safe(fields.getProperty("package")))
                .resolve(safe(fields.getProperty("buildUuid")));
        Files.createDirectories(target);
        Files.write(target.resolve("mapping.txt"), gunzip(form, "file"));
        try (Writer writer = Files.newBufferedWriter(target.resolve("upload.properties"))) {
            fields.store(writer, "mapping uploaded with token " + token);
        }
        return "{\"success\":true}";
    }

    /** Answers with the items of the request whose symbols are not stored yet. */
    private static String symbolsExist(HttpExchange exchange) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || !query.matches("(.*&)?nativeSymbolToken=[^&]+.*")) {
            throw new Refusal(401, "nativeSymbolToken is missing");
        }
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> missing = new ArrayList<>();
        Matcher item = ITEM.matcher(request);
        while (item.find()) {
            String libName = jsonString(item.group(), "libName");
            String libUid = jsonString(item.group(), "libUid");
            if (!Files.exists(symbolFile(libName, libUid))) {
                missing.add("{\"libName\":\"" + libName + "\",\"libUid\":\"" + libUid + "\"}");
            }
        }
        return "{\"items\":[" + String.join(",", missing) + "]}";
    }

    private static String uploadSymbols(HttpExchange exchange) throws Exception {
        try {
            Map<String, byte[]> form = parseForm(exchange);
            text(form, "nativeSymbolToken");
            Path target = symbolFile(text(form, "libName"), text(form, "libUid"));
            byte[] symbols = gunzip(form, "file");
            Files.createDirectories(target.getParent());
            Files.write(target, symbols);
            return "{\"success\":true}";
        } catch (Refusal refusal) {
            return "{\"success\":false}";
        }
    }

    private static Path symbolFile(String libName, String libUid) throws Refusal {
        return dir.resolve("nativesymbol").resolve(safe(libName)).resolve(safe(libUid)).resolve(libName + ".sym");
    }

    /** Splits a multipart/form-data body into its parts' contents, by part name. */
    private static Map<String, byte[]> parseForm(HttpExchange exchange) throws IOException, Refusal {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !boundary.find()) {
            throw new Refusal(415, "multipart/form-data with a boundary expected");
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);

        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= data.length && data[at + delimiter.length] != '-') {
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at + delimiter.length);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) throw new Refusal(400, "malformed multipart body");
            String headers = new String(data, at + delimiter.length, headersEnd - at - delimiter.length, StandardCharsets.UTF_8);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(data, headersEnd + 4, next));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String text(Map<String, byte[]> form, String name) throws Refusal {
        byte[] value = form.get(name);
        if (value == null || value.length == 0) throw new Refusal(400, name + " is missing");
        return new String(value, StandardCharsets.UTF_8);
    }

    private static byte[] gunzip(Map<String, byte[]> form, String name) throws IOException, Refusal {
        byte[] value = form.get(name);
        if (value == null) throw new Refusal(400, name + " is missing");
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(value))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new Refusal(400, name + " is not gzip: " + e.getMessage());
        }
    }

    private static String safe(String name) throws Refusal {
        if (name == null || !SAFE_NAME.matcher(name).matches() || name.startsWith(".")) {
            throw new Refusal(400, "bad name: " + name);
        }
        return name;
    }

    private static String jsonString(String object, String field) throws Refusal {
        Matcher value = Pattern.compile("\"" + field + "\"\\s*:\\s*\"([^\"]*)\"").matcher(object);
        if (!value.find()) throw new Refusal(400, field + " is missing");
        return value.group(1);
    }
}
