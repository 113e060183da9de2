package com.wellatix.lagu.anak.TK;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page (7.html at the stream's host and port) and reads
 * the server status from it.
 */
public class AudioLoader extends TrackInfoTask<String, LoadResult> {

    /**
     * Receives the status on the main thread. After an error onResult still follows, with
     * LoadResult.empty().
     */
    public interface ResultListener {
        void onResult(LoadResult result);

        /** uri is the stream uri that was asked for; code is -1, -2 or -3. */
        void onError(String uri, int code);
    }

    /** The page holds fields that are not numbers. */
    private static final int ERROR_NOT_A_NUMBER = -1;
    /** The page could not be fetched. */
    private static final int ERROR_NOT_FETCHED = -2;
    /** The page has fewer than 7 fields. */
    private static final int ERROR_TOO_FEW_FIELDS = -3;

    private static final int TIMEOUT_MS = 5000;
    /** The page is a single short line; anything longer is not a status page. */
    private static final int MAX_PAGE_CHARS = 16 * 1024;

    private final ResultListener listener;
    private String uri;
    private int error;

    public AudioLoader(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            page = fetch(uri);
        }
        catch (IOException | RuntimeException e) {
            error = ERROR_NOT_FETCHED;
            return null;
        }
        LoadResult result = new LoadResult();
        error = parse(page, result);
        return error == 0 ? result : null;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            listener.onError(uri, error);
            result = LoadResult.empty();
        }
        listener.onResult(result);
    }

    /** Reads http://host:port/7.html for the stream uri; anything but a 200 answer is an IOException. */
    private static String fetch(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 serves 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            StringBuilder text = new StringBuilder();
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int n;
                while (text.length() < MAX_PAGE_CHARS && (n = in.read(buffer)) != -1) {
                    text.append(buffer, 0, n);
                }
            }
            finally {
                in.close();
            }
            return text.toString();
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * Fills result from a status page: "current,status,peak,max,unique,bitrate,title" between
     * HTML tags, where the title may hold commas. Returns 0, or the error code of a bad page.
     */
    static int parse(String page, LoadResult result) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return ERROR_TOO_FEW_FIELDS;
        }
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return ERROR_NOT_A_NUMBER;
        }
        result.description = fields[6].trim();
        return 0;
    }
}
