/*
 * Counterpart of AudioCacheLoader: the map is stored as the JSON built by AudioCacheMap.write,
 * which AudioCacheLoader reads back through AudioCacheMap.read. IntentService runs each intent on
 * its own worker thread, one at a time.
 */
package com.wellatix.lagu.anak.TK;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map given as AUDIO_CACHE to the app's private file FILENAME and broadcasts
 * SAVED or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.wellatix.lagu.anak.TK.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");

        boolean saved = false;
        // A missing or empty filename, or a missing map, skips the write, so the broadcast is
        // ERROR.
        if (filename != null && filename.length() > 0 && map != null) {
            OutputStream out = null;
            try {
                // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
                out = openFileOutput(filename, MODE_PRIVATE);
                map.write(out);
                saved = true;
            } catch (IOException e) {
                saved = false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // A failed close turns an otherwise good write into ERROR.
                        saved = false;
                    }
                }
            }
        }

        Intent result = new Intent(saved ? "com.wellatix.lagu.anak.TK.AudioCacheSaver.broadcast.SAVED"
                : "com.wellatix.lagu.anak.TK.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is passed back as given, even when null, so receivers can tell which file the
        // result is for.
        result.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(result);
    }
}
