package com.wellatix.lagu.anak.TK;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the app's private file FILENAME and broadcasts LOADED with FILENAME and
 * AUDIO_CACHE. A missing file loads as a new empty map; an unreadable one gives ERROR with
 * FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.wellatix.lagu.anak.TK.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");

        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            InputStream in = null;
            try {
                in = openFileInput(filename);
                map = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            } catch (IOException e) {
                map = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // The map is already read.
                    }
                }
            }
        }

        Intent result;
        if (map != null) {
            result = new Intent("com.wellatix.lagu.anak.TK.AudioCacheLoader.broadcast.LOADED");
            result.putExtra(EXTRA + "AUDIO_CACHE", map);
        } else {
            result = new Intent("com.wellatix.lagu.anak.TK.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(result);
    }
}
