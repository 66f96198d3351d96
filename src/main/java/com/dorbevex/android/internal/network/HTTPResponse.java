/*
 * A backend answer as its HTTP status code plus either a parsed JSON object or a downloaded file,
 * chosen by the request's isFileDownload.
 */
package com.dorbevex.android.internal.network;

import org.json.JSONObject;

/**
 * A backend answer: JSON, or a downloaded file.
 */
public abstract class HTTPResponse {
    /**
     * HTTP status as received, including error codes such as 404 or 500.
     */
    private final int statusCode;

    protected HTTPResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * For requests that expect JSON; built even for error statuses, whose error body is parsed the
     * same way.
     */
    public static class JSON extends HTTPResponse {
        private final JSONObject result;

        public JSON(int statusCode, JSONObject result) {
            super(statusCode);
            this.result = result;
        }

        /**
         * Null when the body was not JSON.
         */
        public JSONObject getResult() {
            return result;
        }
    }

    /**
     * For file downloads; the field is typed java.io.File because the nested class name File hides
     * it.
     */
    public static class File extends HTTPResponse {
        private final java.io.File result;

        public File(int statusCode, java.io.File result) {
            super(statusCode);
            this.result = result;
        }

        /**
         * Null when the download failed.
         */
        public java.io.File getResult() {
            return result;
        }
    }
}
