package com.wellatix.lagu.anak.TK;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the current track, the shuffle order and the modes that
 * decide which track comes next.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a user's next; AUTOMATIC is the end of a track, where ONE_TRACK repeats it.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The track type word of a podcast feed entry, which the playlist manager expands. */
    private static final String TYPE_FEED = "podcast";

    /** The playlist's key; two playlists with the same id are the same playlist. */
    public String id = "";
    /** The assets folder of the asset tracks; empty for the assets root. */
    public String folder = "";
    public String className = "";
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Metadata that the playlist managers carry over when they expand a playlist again.
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String version;
    public String category;
    public String language;
    public String location;
    public String baseUrl;
    public String mediaFormat;
    public String checksum;
    public String source;
    public String info;
    public String annotation;
    public String summary;
    public long timestamp;
    public long created;

    private final List<AudioItem> items;
    /** The play order: item indexes, shuffled by shuffle(). */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * Marks the start of a sync with the player service. Nothing is kept between syncs.
     */
    public static void reset() {
    }

    /**
     * True when the arrays hold an entry that only the playlist manager can expand: a podcast
     * feed on the web.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FEED.equals(types[i]) && files[i].startsWith("http")) {
                return true;
            }
        }
        return false;
    }

    /** The same playlist, as its id tells, though perhaps another copy of it. */
    public boolean matches(Playlist other) {
        return other != null && id.equals(other.id);
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** Holds the very same item list, so a shuffle of one is not needed for the other. */
    public boolean hasSameItems(Playlist other) {
        return other != null && other.items == items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new random play order. It is followed only while shuffleMode is SHUFFLE.
     */
    public void shuffle() {
        Collections.shuffle(order);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves to the next track of the play order. At the end of a track (AUTOMATIC) ONE_TRACK
     * stays on it; after the last track ALL_TRACKS starts over. Returns false when there is no
     * next track, and the current track stays.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        int next = playOrder.indexOf(currentIndex) + 1;
        if (next >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = playOrder.get(next);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first, ALL_TRACKS goes to the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> playOrder = playOrder();
        int previous = playOrder.indexOf(currentIndex) - 1;
        if (previous < 0) {
            previous = repeatMode == RepeatMode.ALL_TRACKS || currentIndex == -1 ? playOrder.size() - 1 : 0;
        }
        currentIndex = playOrder.get(previous);
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("source", item.source.name()));
        }
        return new JSONObject().put("id", id).put("title", title).put("folder", folder)
                .put("className", className).put("currentIndex", currentIndex).put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                    track.getString("description"), AudioItem.Source.valueOf(track.getString("source")));
            item.artist = track.getString("artist");
            item.album = track.getString("album");
            item.year = track.getString("year");
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = json.getString("id");
        playlist.title = json.optString("title", null);
        playlist.folder = json.getString("folder");
        playlist.className = json.getString("className");
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a playlist. A screen builds it from its key, modes and resource arrays; a playlist
     * manager builds it from the id and title of the screen's playlist and the arrays' contents,
     * fetching each podcast feed entry from the web. cancel() stops a build from another thread.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE }

        public String cacheKey = "";
        public String className = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String title;
        public String description;
        public String author;
        public String artwork;
        public String version;
        public String category;
        public String language;
        public String location;
        public String baseUrl;
        public String mediaFormat;
        public String checksum;
        public String source;
        public String info;
        public String annotation;
        public String summary;
        public long timestamp;
        public long created;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.cacheKey = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public PlaylistExpander withTracks(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            return addTracks(context.getResources().getStringArray(filesArrayId),
                    context.getResources().getStringArray(titlesArrayId),
                    context.getResources().getStringArray(descriptionsArrayId),
                    context.getResources().getStringArray(typesArrayId));
        }

        /**
         * One item per entry; a podcast feed entry becomes the feed's episodes. A feed that can't
         * be read makes build() return null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                String type = i < types.length ? types[i] : "url";
                if (TYPE_FEED.equals(type)) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "",
                            AudioItem.Source.valueOf(type.toUpperCase(java.util.Locale.US))));
                }
            }
            state = State.DONE;
            return this;
        }

        /**
         * Adds a feed's items: each item's title, description and enclosure url.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String[] item = null;
                String tag = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                        if ("item".equals(tag)) {
                            item = new String[] {"", "", ""};
                        } else if (item != null && "enclosure".equals(tag)) {
                            item[0] = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT && item != null && "title".equals(tag)) {
                        item[1] += parser.getText().trim();
                    } else if (event == XmlPullParser.TEXT && item != null && "description".equals(tag)) {
                        item[2] += parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG) {
                        tag = null;
                        if ("item".equals(parser.getName()) && item != null && item[0] != null && !item[0].isEmpty()) {
                            items.add(new AudioItem(item[0], item[1], item[2], AudioItem.Source.URL));
                            item = null;
                        }
                    }
                }
            } finally {
                connection.disconnect();
                connection = null;
            }
        }

        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = cacheKey;
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.category = category;
            playlist.language = language;
            playlist.location = location;
            playlist.baseUrl = baseUrl;
            playlist.mediaFormat = mediaFormat;
            playlist.checksum = checksum;
            playlist.source = source;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.summary = summary;
            playlist.timestamp = timestamp;
            playlist.created = created;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files: the playlist as JSON with the time it
     * was saved. A playlist manager cancels it from another thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        private void finish(StoreState end) {
            if (state != StoreState.CANCELLED) {
                state = end;
            }
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException; an
         * unreadable one IOException.
         */
        public void load(Context context, String filename) throws IOException {
            finish(StoreState.RUNNING);
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line);
                }
                loaded = new JSONObject(text.toString());
                timestamp = loaded.getLong("timestamp");
            } catch (JSONException e) {
                finish(StoreState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(StoreState.FAILED);
                throw e;
            }
            finish(StoreState.DONE);
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                return fromJson(loaded.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            finish(StoreState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson()).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                finish(StoreState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(StoreState.FAILED);
                throw e;
            }
            finish(StoreState.DONE);
        }
    }
}
