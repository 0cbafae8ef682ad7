/*
 * Sends one JSON request over HttpURLConnection and returns its status and body as a string; get
 * and post differ only in method and in whether a body is sent. Failures to connect or read
 * propagate as exceptions, but an error status is returned like any other.
 */
package com.raltetro.guardian;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** HTTPS vers le backend : JSON, jeton Bearer dans "authorization". */
final class Http {
    static final class Resp {
        final int status;
        final String body;

        Resp(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private Http() {
    }

    static Resp get(String url, String auth) throws Exception {
        return send("GET", url, auth, null);
    }

    static Resp post(String url, String auth, String json) throws Exception {
        return send("POST", url, auth, json);
    }

    private static Resp send(String method, String url, String auth, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting waits up to 10 s, and each read up to 30 s.
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            if (auth != null) c.setRequestProperty("authorization", auth);
            // Only a request with a body gets output enabled and a JSON content type.
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("content-type", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            // le corps d'une erreur se lit sur getErrorStream
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getErrorStream can return null, which leaves the body empty.
            if (in != null) try (InputStream s = in) {
                byte[] b = new byte[8192];
                int n;
                while ((n = s.read(b)) > 0) body.write(b, 0, n);
            }
            return new Resp(status, body.toString("UTF-8"));
        } finally {
            // Disconnecting in finally releases the connection whether the call returns or throws.
            c.disconnect();
        }
    }
}
