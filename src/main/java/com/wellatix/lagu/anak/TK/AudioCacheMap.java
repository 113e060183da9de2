package com.wellatix.lagu.anak.TK;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.wellatix.lagu.anak.TK.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries by uri. The setters create the entry of an unknown uri; a change of state is
 * told to the listener. The map travels to the saver and back from the loader as a Parcelable and
 * is stored as JSON. Methods are synchronized because the saver may write it from its own thread.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
    /** A shared empty map that AudioCacheService compares by identity; it is never filled. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The entry of the uri, created when absent. */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** The cache folder of this app on external storage (there is no Context here). */
    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.wellatix.lagu.anak.TK/cache";
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public synchronized void setProgressStatus(String uri, int progress, CacheState status) {
        entry(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public synchronized void setStatus(String uri, CacheState status) {
        CacheItem item = entry(uri);
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public synchronized void setComplete(String uri, boolean complete) {
        entry(uri).complete = complete;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.complete;
    }

    @Override
    public synchronized CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.path != null ? item.path : "";
    }

    @Override
    public String getTempPath(String uri) {
        return getPath(uri) + ".part";
    }

    /**
     * A file in the cache folder named by the SHA-1 of the uri, so it is stable and unique, with
     * the extension of the uri's last path segment.
     */
    @Override
    public String generatePath(String uri) {
        String extension = "";
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            extension = segment.substring(dot);
        }
        return getCacheDirectory() + "/" + sha1(uri) + extension;
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Every Android runtime has SHA-1 and UTF-8.
            throw new IllegalStateException(e);
        }
    }

    /** Writes the entries as one JSON object keyed by uri. */
    synchronized void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                JSONObject o = new JSONObject();
                o.put("path", item.path);
                o.put("progress", item.progress);
                o.put("complete", item.complete);
                o.put("state", item.state.name());
                json.put(e.getKey(), o);
            }
            out.write(json.toString().getBytes("UTF-8"));
            out.flush();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a map written by write; anything it cannot read is an IOException. */
    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }

        AudioCacheMap map = new AudioCacheMap();
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Iterator<String> uris = json.keys();
            while (uris.hasNext()) {
                String uri = uris.next();
                JSONObject o = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.path = o.optString("path", "");
                item.progress = o.optInt("progress");
                item.complete = o.optBoolean("complete");
                item.state = CacheState.valueOf(o.optString("state", "NONE"));
                map.items.put(uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The entries only; the listener stays behind. */
    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.complete ? 1 : 0);
            dest.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                String uri = source.readString();
                CacheItem item = new CacheItem();
                item.path = source.readString();
                item.progress = source.readInt();
                item.complete = source.readInt() != 0;
                item.state = CacheState.valueOf(source.readString());
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
