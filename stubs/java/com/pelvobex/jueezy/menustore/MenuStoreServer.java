// Stand-in for the outside JSON store MenuUploader talks to: an HTTP server on 127.0.0.1 that keeps
// the JSON POSTed to each path (answering {"ok": true}) and returns it as {"result": ...} on GET,
// with a null result for a path nothing was stored under. The "menuStoreUrl" system property
// points MenuUploader at getUrl(); tests start and stop it themselves.
package com.pelvobex.jueezy.menustore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MenuStoreServer {

    private final HttpServer server;
    private final Map<String, String> documents = new HashMap<>();

    public MenuStoreServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/menu";
    }

    /** The JSON last stored under path, or null. */
    public synchronized String get(String path) {
        return documents.get(path);
    }

    /** Stores json under path, as a POST to that path does. */
    public synchronized void put(String path, String json) {
        documents.put(path, json);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer;
        if ("POST".equals(exchange.getRequestMethod())) {
            put(path, read(exchange.getRequestBody()).trim());
            answer = "{\"ok\": true}";
        } else {
            String stored = get(path);
            answer = "{\"result\": " + (stored == null ? "null" : stored) + ", \"ok\": true}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1)
            buffer.write(chunk, 0, n);
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
