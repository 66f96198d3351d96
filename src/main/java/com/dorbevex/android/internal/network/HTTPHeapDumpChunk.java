/*
 * Uploads one file of a heap dump as its raw bytes, naming the dump's timestamp and the chunk in
 * the query string; the JSON body is never used because a raw body is always supplied.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

/**
 * One chunk of a heap dump, sent as raw bytes to the heap dump address with its timestamp and name.
 */
public class HTTPHeapDumpChunk extends HTTPRequest {
    private final File chunk;

    public HTTPHeapDumpChunk(NorleNor.ApiMode apiMode, URL url, Date timestamp, String chunkName, File chunk) {
        // The query is appended to the URL's text; for timestamp 1700000000000 and chunk "part1"
        // it becomes "?timestamp=1700000000000&chunk=part1".
        super(apiMode, withQuery(url, "?timestamp=" + timestamp.getTime() + "&chunk=" + chunkName));
        this.chunk = chunk;
    }

    private static URL withQuery(URL url, String query) {
        try {
            // A malformed result gives a null URL, and HttpRequester.send then returns null
            // without connecting.
            return new URL(url + query);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public byte[] getRawBody() {
        try {
            // Reads the whole chunk into memory; if the file cannot be read, an empty body is
            // sent.
            return Files.readAllBytes(chunk.toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    @Override
    protected void addTo(JSONObject body) {
    }
}
