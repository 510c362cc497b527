/*
 * get opens a connection through open, reads the body with readAll and keeps it in response.
 * ImageLoader reuses open and readAll, so images are redirected the same way as other requests.
 */
package com.syrizo.ads.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking GET; call it off the main thread. The system property syrizo.server (for example
 * http://127.0.0.1:8089), when set, takes the place of each URL's scheme, host and port.
 */
public class HttpClient {
    /**
     * The body of the last request, "" when it failed.
     */
    public String response = "";

    /**
     * Returns the status code, or -1 when no answer came.
     */
    public int get(String url) {
        // Cleared first, so a failed request never leaves the previous body behind.
        response = "";
        try {
            HttpURLConnection conn = open(url);
            int code = conn.getResponseCode();
            // Bodies of responses with code 400 or above are not read, so response stays "" while
            // the code is still returned.
            if (code < 400) {
                response = new String(readAll(conn.getInputStream()), "UTF-8");
            }
            conn.disconnect();
            return code;
        } catch (Exception e) {
            Logger.warn("HttpClient " + url + " " + e);
            return -1;
        }
    }

    static HttpURLConnection open(String url) throws IOException {
        String server = System.getProperty("syrizo.server");
        URL target = new URL(url);
        if (StringUtils.isNotEmpty(server)) {
            // getFile keeps the path and the query, so everything after the original host is kept,
            // and only the server's scheme, host and port are used.
            target = new URL(new URL(server), target.getFile());
        }
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        // Ten seconds each to connect and to read; a timeout throws, and get then returns -1.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        return conn;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads until the end of the stream and then closes it; the caller still disconnects the
        // connection.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
