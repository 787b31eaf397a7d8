// Stand-in for the cloud reading service's auth server (a server). HTTP on 127.0.0.1 only (port 0 =
// any free port), POST of the AuthInfo JSON. It knows one app (appId, secret); the signature must be
// hex HMAC-SHA256(secret, appId + timestamp + nonce + businessExt), the timestamp (ms) within five
// minutes of now, the nonce unused, cardReaderInfo a JSON object. Then it answers
// {"token", "ip": the decode server(s) "host:port", "redisIp"}; otherwise 403 {"errorMsg"}.
// It stops by itself after idleMillis.
package com.vallalor.idcertification.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class AuthServer implements AutoCloseable {
    public static final String APP_ID = "app-0001";
    public static final String APP_SECRET = "app-0001-secret";

    private final HttpServer server;
    private final String decodeServers;
    private final Set<String> nonces = Collections.synchronizedSet(new HashSet<>());
    private volatile long lastUse = System.currentTimeMillis();

    public AuthServer(int port, String decodeServers, final long idleMillis) throws IOException {
        this.decodeServers = decodeServers;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
        server.createContext("/api/v1/auth", this::handle);
        server.start();
        Thread idle = new Thread(() -> {
            while (System.currentTimeMillis() - lastUse < idleMillis) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    break;
                }
            }
            close();
        }, "auth-server-idle");
        idle.setDaemon(true);
        idle.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/auth";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The signature a registered app sends. */
    public static String sign(String secret, String appId, String timestamp, String nonce, String businessExt) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal((appId + timestamp + nonce + businessExt).getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs: java -cp <classes> com.vallalor.idcertification.standin.AuthServer [port] [decode host:port] */
    public static void main(String[] args) throws Exception {
        AuthServer s = new AuthServer(args.length > 0 ? Integer.parseInt(args[0]) : 4001,
                args.length > 1 ? args[1] : "127.0.0.1:7001", 600000);
        System.out.println("auth server on " + s.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        lastUse = System.currentTimeMillis();
        int code = 403;
        JSONObject reply = new JSONObject();
        try {
            JSONObject req = new JSONObject(read(exchange.getRequestBody()));
            String appId = req.optString("appId");
            String timestamp = req.optString("timestamp");
            String nonce = req.optString("nonce");
            String ext = req.optString("businessExt");
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply.put("errorMsg", "POST only");
            } else if (!APP_ID.equals(appId)) {
                reply.put("errorMsg", "unknown appId");
            } else if (!sign(APP_SECRET, appId, timestamp, nonce, ext).equals(req.optString("signature"))) {
                reply.put("errorMsg", "bad signature");
            } else if (Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) > 300000) {
                reply.put("errorMsg", "stale timestamp");
            } else if (nonce.isEmpty() || !nonces.add(nonce)) {
                reply.put("errorMsg", "nonce used");
            } else {
                new JSONObject(req.getString("cardReaderInfo"));
                code = 200;
                reply.put("token", UUID.randomUUID().toString());
                reply.put("ip", decodeServers);
                reply.put("redisIp", "127.0.0.1");
            }
        } catch (Exception e) {
            code = 400;
            try {
                reply.put("errorMsg", "bad request: " + e.getMessage());
            } catch (Exception ignored) {
                // put of a String cannot fail
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
