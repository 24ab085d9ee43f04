/*
 * Sends a form-encoded POST and reads the whole reply as UTF-8 text. Any I/O failure, including a
 * timeout or an error status that makes getInputStream throw, becomes a null result.
 */
package com.cx.comm.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class h {

    /**
     * Used for both the connect and the read timeout, in milliseconds. The read timeout limits
     * each wait for data, not the time to read the whole reply.
     */
    private static final int TIMEOUT = 15000;

    /**
     * POSTs params form-encoded to url and returns the reply body, or null when the request fails.
     */
    public static String a(String url, Map<String, Object> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Joins key=value pairs with '&', encoding each side as UTF-8 and following the map's
            // iteration order. For example, {a: 1, b: "x y"} gives a=1&b=x+y. A null value is sent
            // as the text null, through String.valueOf.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // An error status throws here, so the catch returns null instead of an error body.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until end of stream, so a reply of any length is held whole in
            // memory.
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } catch (IOException ex) {
            return null;
        } finally {
            // Runs on success and on failure alike. conn is still null only when encoding the
            // body, parsing the URL or opening the connection failed first.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
