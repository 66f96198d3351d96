/*
 * Takes a heap dump into the cache directory when the backend authorizes it, then uploads the dump
 * in chunks of up to one megabyte. The dump and its timestamp persist between calls. A later call
 * reuses both, asks which chunks the backend already has, and sends only the others. A failed
 * chunk stops the run and keeps the dump for the next call. Reaching the end of the file deletes
 * the dump and clears the stored timestamp. Any exception is logged rather than thrown.
 */
package com.dorbevex.android.internal.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;

import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.utils.Ln;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

/**
 * Sends a heap dump of the app when the backend asks for one: the dump is taken once and uploaded
 * in chunks, skipping those the backend already has.
 */
@Deprecated
public class HeapDumpManager {
    private static final Ln logger = new Ln(HeapDumpManager.class);
    private static final int CHUNK_SIZE = 1024 * 1024;
    private static final String KEY_TIMESTAMP = "timestamp";

    private final RequestManager requestManager;
    private final File dumpFile;
    private final SharedPreferences preferences;

    public HeapDumpManager(Context context, RequestManager requestManager) {
        this.requestManager = requestManager;
        // The same path is used on every call, so a dump left by an earlier run is resumed rather
        // than taken again.
        this.dumpFile = new File(context.getCacheDir(), "norlenor.hprof");
        this.preferences = context.getSharedPreferences("norlenor.preferences.heapdump", Context.MODE_PRIVATE);
    }

    public void uploadHeapDumpIfNeeded() {
        try {
            if (!requestManager.getHeapDumpUploadingAuthorization()) {
                return;
            }
            if (!dumpFile.exists()) {
                Debug.dumpHprofData(dumpFile.getAbsolutePath());
                preferences.edit().putLong(KEY_TIMESTAMP, System.currentTimeMillis()).apply();
            }
            // Falls back to the file's modification time when no timestamp is stored. The same
            // timestamp identifies this dump in every progress and chunk request.
            Date timestamp = new Date(preferences.getLong(KEY_TIMESTAMP, dumpFile.lastModified()));
            String[] uploaded = requestManager.getHeapDumpChunksUploadingProgress(timestamp);
            byte[] buffer = new byte[CHUNK_SIZE];
            try (InputStream in = new FileInputStream(dumpFile)) {
                int index = 0;
                // index advances with every read, skipped or not, so chunk names follow their
                // position in the file: chunk-3 is the fourth read of up to one megabyte.
                for (int read = in.read(buffer); read > 0; read = in.read(buffer), index++) {
                    String name = "chunk-" + index;
                    if (uploaded != null && Arrays.asList(uploaded).contains(name)) {
                        continue;
                    }
                    // Each chunk is written to its own file beside the dump and deleted after the
                    // upload attempt, whether or not it was sent.
                    File chunk = new File(dumpFile.getParentFile(), name);
                    try (OutputStream out = new FileOutputStream(chunk)) {
                        out.write(buffer, 0, read);
                    }
                    boolean sent = requestManager.uploadHeapDumpChunk(timestamp, chunk, name);
                    chunk.delete();
                    if (!sent) {
                        return;
                    }
                }
            }
            // Reached only when every chunk was either sent or already on the backend.
            reset();
        } catch (Exception e) {
            logger.e("Heap dump upload failed", e);
        }
    }

    public void reset() {
        dumpFile.delete();
        preferences.edit().clear().apply();
    }
}
