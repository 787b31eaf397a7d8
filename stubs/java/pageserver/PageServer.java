/*
 * Stand-in for the web sites that com.nordato.util.Client and HtmlUtil scrape: a small page server
 * on 127.0.0.1 (JDK HttpServer) that serves the files of a folder.
 * - Text files (html, htm, txt, xml) are stored as UTF-8 and sent in the server's charset, named in
 *   Content-Type; with no charset they go out as stored, with none named.
 * - A body is gzipped when the request's Accept-Encoding names gzip.
 * - POST /login with the form field name starts a session (cookie sid) and redirects to /home;
 *   /home greets the session's name, or redirects to /login.html without one. Both redirects give
 *   a relative Location.
 * Run: java -cp target/classes pageserver.PageServer [folder] [port] [charset]; it stops by itself
 * after pageserver.seconds (default 600) seconds.
 */
package pageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class PageServer {
    private final HttpServer server;
    private final File root;
    private final String charset;
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

    public PageServer(File root, int port, String charset) throws IOException {
        this.root = root;
        this.charset = charset;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "page-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String sid = cookie(ex, "sid");
        if (path.equals("/login") && ex.getRequestMethod().equals("POST")) {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String name = "";
            for (String pair : form.split("&")) {
                if (pair.startsWith("name=")) name = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
            sid = UUID.randomUUID().toString();
            sessions.put(sid, name);
            ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
            redirect(ex, "/home");
        } else if (path.equals("/home")) {
            if (sid == null || !sessions.containsKey(sid)) {
                redirect(ex, "/login.html");
            } else {
                send(ex, 200, "text/html", ("<html><body><p>欢迎, " + sessions.get(sid) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            }
        } else {
            File file = new File(root, path.endsWith("/") ? path + "index.html" : path);
            if (path.contains("..") || !file.isFile()) {
                send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
            }
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "txt": return "text/plain";
            case "xml": return "text/xml";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "jpg": case "jpeg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }

    private void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type.startsWith("text/") && charset != null) {
            body = new String(body, StandardCharsets.UTF_8).getBytes(charset);
            type += "; charset=" + charset;
        }
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(body);
            }
            body = bytes.toByteArray();
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "stubs/pages");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        PageServer server = new PageServer(root, port, args.length > 2 ? args[2] : "GBK");
        System.out.println("page server on " + server.url("/") + " serving " + root.getAbsolutePath());
        Thread.sleep(Long.getLong("pageserver.seconds", 600) * 1000);
        server.stop();
    }
}
