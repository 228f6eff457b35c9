/*
 * Makes a blocking HTTP GET and returns the body as text. It blocks the calling thread for up to
 * the connect and read timeouts.
 */
package com.libVigame.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    /**
     * Returns the body of a GET answered with 200, or null on any failure.
     */
    public static String get(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each to connect and to read. A timeout is an IOException, so it also
            // ends in null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the body in 4096-byte chunks until read returns -1 at the end of the
                // stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // Decodes the whole body as UTF-8, whatever charset the response declares.
                return out.toString("UTF-8");
            } finally {
                // Runs on every path, including the early null for a non-200 status.
                conn.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
