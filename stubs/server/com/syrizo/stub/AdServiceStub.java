// Stand-in for the ad service (config, offer, creative and tracking servers), not rebuilt here: a
// plain HTTP server on this machine that serves the files of a data folder and prints every
// request. The SDK reaches it through the system property syrizo.server.
package com.syrizo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServiceStub {
    /** Every request received, as path and query. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The folder served; it may be changed while the server runs. */
    public volatile File data;
    private final HttpServer server;

    /**
     * /ad/... are tracking requests, answered "ok". Any other path is a file of the data folder:
     * path plus ".json", or for an offer list path/size.json, or the path as it is.
     */
    public AdServiceStub(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println("[ad service] GET " + exchange.getRequestURI());
        requests.add(exchange.getRequestURI().toString());
        byte[] body = null;
        if (path.startsWith("/ad/")) {
            body = "ok".getBytes("UTF-8");
        } else {
            String size = query == null || !query.contains("size=") ? null : query.replaceAll(".*size=([^&]*).*", "$1");
            for (String name : new String[]{size == null ? path : path + "/" + size + ".json", path + ".json"}) {
                File file = new File(data, name);
                if (body == null && file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                }
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
