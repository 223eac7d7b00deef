/*
 * Loads users.tsv and codes.tsv into concurrent in-memory maps, then starts an HttpServer on the
 * loopback address whose single root context sends every request to handle; port 0 lets the system
 * pick a free port, which getPort reports. handle reads the query and any form body into one
 * parameter map, dispatches on the path, and answers 500 with the exception's text when any step
 * throws. Requests run on a cached thread pool, so users, codes, registrations and shortUrls may
 * be touched by several threads at once, hence their synchronized or concurrent types. Short URLs
 * are indexes into shortUrls, resolved by /s/N as a redirect, and stop releases the port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the newsstand's server, for runs and tests on this machine. It serves, from
 * DATA_DIR: the catalogue (catalogue.tsv, read at each request), each issue's icon and its pages
 * as a zip (issues/ID/), the subscriptions of users.tsv and codes.tsv (held in memory: logins,
 * activations and registrations change no file), and pages under www/. It also records app
 * registrations and shortens URLs.
 * Run: java stubs/StubServer.java PORT DATA_DIR
 */
public class StubServer {
    private final HttpServer server;
    private final Path data;
    private final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> shortUrls = Collections.synchronizedList(new ArrayList<String>());
    /** User name: password MD5, then the user's tokens (JSON objects). */
    private final Map<String, List<String>> users = new ConcurrentHashMap<>();
    /** Unused activation code: its token. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    public StubServer(int port, Path data) throws IOException {
        this.data = data;
        for (String[] row : rows("users.tsv")) {
            users.put(row[0], new ArrayList<>(Arrays.asList(row).subList(1, row.length)));
        }
        for (String[] row : rows("codes.tsv")) {
            codes.put(row[0], row[1]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stub newsstand server on http://localhost:" + stub.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bundle ids that registered, in order. */
    public List<String> getRegistrations() {
        return registrations;
    }

    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The query's and, for a POST, the form body's parameters. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(readAll(ex), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            String[] parts = path.split("/");
            if (path.equals("/register")) {
                registrations.add(p.get("bundle"));
                send(ex, 200, "OK");
            } else if (path.equals("/shorten")) {
                shortUrls.add(p.get("url"));
                send(ex, 200, "http://" + ex.getRequestHeaders().getFirst("Host") + "/s/" + (shortUrls.size() - 1));
            } else if (parts.length == 3 && parts[1].equals("s")) {
                ex.getResponseHeaders().set("Location", shortUrls.get(Integer.parseInt(parts[2])));
                send(ex, 302, "");
            } else if (path.equals("/catalogue")) {
                send(ex, 200, "application/json", catalogue().getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 4 && parts[1].equals("issues") && parts[3].equals("icon")) {
                send(ex, 200, "image/png", Files.readAllBytes(pages(parts[2]).get(0)));
            } else if (parts.length == 4 && parts[1].equals("issues") && parts[3].equals("content")) {
                send(ex, 200, "application/zip", zip(pages(parts[2])));
            } else if (path.equals("/login") || path.equals("/activate")) {
                List<String> user = users.get(String.valueOf(p.get("user")));
                if (user == null || !user.get(0).equals(p.get("md5"))
                        || (path.equals("/activate") && !activate(user, String.valueOf(p.get("code"))))) {
                    send(ex, 403, "refused");
                } else {
                    send(ex, 200, "application/json", ("[" + String.join(",", user.subList(1, user.size())) + "]")
                            .getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/registration")) {
                registration(ex, p);
            } else if (Files.isRegularFile(data.resolve("www").resolve(path.substring(1)).normalize())) {
                send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(data.resolve("www").resolve(path.substring(1))));
            } else {
                send(ex, 404, "not found");
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    /** Adds the code's token to user, once: a used or unknown code is refused. */
    private boolean activate(List<String> user, String code) {
        String token = codes.remove(code);
        if (token != null) {
            user.add(token);
        }
        return token != null;
    }

    /** GET: the form; POST: creates the user of the form, without tokens. */
    private void registration(HttpExchange ex, Map<String, String> p) throws Exception {
        String page;
        if (ex.getRequestMethod().equals("POST") && !p.getOrDefault("user", "").isEmpty()
                && !users.containsKey(p.get("user"))) {
            users.put(p.get("user"), new ArrayList<>(Collections.singletonList(md5(p.get("password")))));
            page = "<p>Registered: you can log in now.</p>";
        } else {
            page = "<form method=\"post\">User <input name=\"user\"> Password <input name=\"password\" type=\"password\">"
                    + " <input type=\"submit\" value=\"Register\"></form>";
        }
        send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The catalogue as JSON: its folders (id, parent, name, private) and issues. */
    private String catalogue() throws IOException {
        List<String> folders = new ArrayList<>();
        List<String> issues = new ArrayList<>();
        for (String[] r : rows("catalogue.tsv")) {
            if (r[0].equals("folder")) {
                folders.add("{\"id\":" + json(r[1]) + ",\"parent\":" + json(r[2]) + ",\"name\":" + json(r[3])
                        + ",\"private\":" + r[4] + "}");
            } else {
                issues.add("{\"id\":" + json(r[1]) + ",\"folder\":" + json(r[2]) + ",\"title\":" + json(r[3])
                        + ",\"description\":" + json(r[4]) + ",\"price\":" + json(r[5]) + ",\"free\":" + r[6]
                        + ",\"onStore\":" + r[7] + ",\"preview\":" + json(r[8]) + ",\"pubDate\":" + json(r[9]) + "}");
            }
        }
        return "{\"folders\":[" + String.join(",", folders) + "],\"issues\":[" + String.join(",", issues) + "]}";
    }

    private List<Path> pages(String issueId) throws IOException {
        List<Path> pages = new ArrayList<>();
        Files.newDirectoryStream(data.resolve("issues").resolve(issueId)).forEach(pages::add);
        Collections.sort(pages);
        return pages;
    }

    private static byte[] zip(List<Path> pages) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path page : pages) {
                zip.putNextEntry(new ZipEntry(page.getFileName().toString()));
                zip.write(Files.readAllBytes(page));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
