/*
 * Sends one HTTPRequest through HttpURLConnection and turns the answer into an HTTPResponse. A
 * POST body is the request's raw bytes when it has them, otherwise its JSON. Download requests
 * have their answer written to a temporary file in the app's cache directory; all others are read
 * as UTF-8 JSON from the normal or the error stream. A connection failure returns null instead of
 * a response, and the connection is always disconnected.
 */
package com.dorbevex.android.internal.network;

import android.content.Context;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Sends requests to the backend over HTTP(S).
 */
public class HttpRequester {
    private static final Ln logger = new Ln(HttpRequester.class);

    /**
     * Used only to find the cache directory for downloaded files.
     */
    private final Context context;

    public HttpRequester(Context context) {
        this.context = context;
    }

    /**
     * Null when the backend could not be reached.
     */
    public HTTPResponse send(HTTPRequest request) {
        // A request whose URL could not be built gets null, the same as an unreachable backend.
        if (request.getUrl() == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) request.getUrl().openConnection();
            // The same configured timeout bounds both connecting and each read.
            connection.setConnectTimeout(Configuration.getRequestTimeout());
            connection.setReadTimeout(Configuration.getRequestTimeout());
            connection.setRequestMethod(request.getMethod());
            // Only POST writes a body; GET requests such as template downloads send none.
            if ("POST".equals(request.getMethod())) {
                byte[] body = request.getRawBody();
                // A raw body wins over JSON and is labelled as an octet stream; otherwise the JSON
                // body is encoded as UTF-8.
                if (body == null) {
                    body = request.getBody().toString().getBytes(StandardCharsets.UTF_8);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                } else {
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                }
                // Must be set before getOutputStream, which HttpURLConnection rejects otherwise.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (request.isFileDownload()) {
                // Any status other than 200 gives a File response with no file, including other
                // 2xx codes.
                if (status != HttpURLConnection.HTTP_OK) {
                    return new HTTPResponse.File(status, null);
                }
                // The caller owns the temporary file and must move or delete it.
                File file = File.createTempFile("norlenor", ".download", context.getCacheDir());
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                return new HTTPResponse.File(status, file);
            }
            // Statuses of 400 and above have their body on the error stream, which may be null
            // when there is no body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject json = null;
            // An absent or non-JSON body still gives a JSON response carrying the status, with a
            // null result.
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream stream = in) {
                    copy(stream, bytes);
                }
                try {
                    json = new JSONObject(bytes.toString("UTF-8"));
                } catch (JSONException e) {
                    logger.e("The answer of " + request.getUrl() + " is not JSON");
                }
            }
            return new HTTPResponse.JSON(status, json);
        } catch (IOException | JSONException e) {
            logger.e("Request to " + request.getUrl() + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Stops when read returns -1 at end of stream; with a non-empty buffer read never returns
        // 0.
        for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
    }
}
