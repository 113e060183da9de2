/*
 * Downloads files from a queue of request intents on one worker thread that is created when
 * needed. The queue, the running uri and the worker reference are shared under the service's
 * monitor. The thread polls requests until the queue is empty, then clears itself and calls
 * stopSelf. Each download is written to a ".part" file and renamed into place at the end.
 * Cancelling sets a volatile flag and disconnects the open connection. Every outcome is broadcast
 * with FROM_URI: DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 */
package com.wellatix.lagu.anak.TK;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Downloads files one at a time on a worker thread, in the order they were requested. A request
 * is an intent with no action; the CANCEL action with FROM_URI drops that uri from the queue or
 * stops its running download. Results go out as broadcasts. The service stops itself when the
 * queue is empty.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.wellatix.lagu.anak.TK.extra.";
    private static final String BROADCAST = "com.wellatix.lagu.anak.TK.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.wellatix.lagu.anak.TK.FileDownloader.action.CANCEL";

    /**
     * Changed only while holding this service's monitor, through the synchronized methods and the
     * block in runQueue.
     */
    private final LinkedList<Intent> queue = new LinkedList<>();
    /**
     * Non-null while a thread is working through the queue; it is cleared under the lock when the
     * queue runs empty, so the next request starts a new thread.
     */
    private Thread worker;
    private String runningUri;
    /**
     * Volatile because the worker reads these without the lock while cancel and onDestroy set
     * them.
     */
    private volatile boolean cancelRunning;
    private volatile HttpURLConnection runningConnection;
    /**
     * stopSelf(lastStartId) does not stop the service if a newer start request has arrived since.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String uri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;

        // A cancel needs the CANCEL action and a FROM_URI, and a download request needs no action
        // at all. Intents without FROM_URI are ignored.
        if (uri != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel(uri);
        } else if (uri != null && intent.getAction() == null && !isRequested(uri)) {
            queue.add(intent);
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runQueue();
                    }
                }, "FileDownloader");
                worker.start();
            }
        }

        // When no thread runs, e.g. after an ignored request or a cancel while idle, this start
        // ends the service right away.
        if (worker == null) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        // Queued downloads are dropped and the running one stops at its next read.
        for (Intent request : queue) {
            broadcastCancelled(request.getStringExtra(EXTRA + "FROM_URI"));
        }
        queue.clear();
        cancelRunning = true;
    }

    /** True when the uri is queued or being downloaded. */
    private boolean isRequested(String uri) {
        // A running uri whose cancel has been asked no longer counts, so it can be requested
        // again.
        if (uri.equals(runningUri) && !cancelRunning) {
            return true;
        }
        for (Intent request : queue) {
            if (uri.equals(request.getStringExtra(EXTRA + "FROM_URI"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A queued uri is dropped and reported CANCELLED at once; a running one stops itself, also
     * while it waits for the server.
     */
    private void cancel(String uri) {
        // Disconnecting makes a blocked connect or read on the worker fail. download then sees the
        // flag and sends the CANCELLED broadcast itself.
        if (uri.equals(runningUri)) {
            cancelRunning = true;
            HttpURLConnection connection = runningConnection;
            if (connection != null) {
                connection.disconnect();
            }
            return;
        }
        Iterator<Intent> it = queue.iterator();
        while (it.hasNext()) {
            if (uri.equals(it.next().getStringExtra(EXTRA + "FROM_URI"))) {
                it.remove();
                broadcastCancelled(uri);
            }
        }
    }

    private void runQueue() {
        while (true) {
            Intent request;
            // Taking the next request and setting runningUri happen under the lock, so cancel and
            // isRequested never see a half-changed state.
            synchronized (this) {
                request = queue.poll();
                if (request == null) {
                    runningUri = null;
                    worker = null;
                    stopSelf(lastStartId);
                    return;
                }
                runningUri = request.getStringExtra(EXTRA + "FROM_URI");
                // Cleared for each new download, so a cancel from the previous one does not carry
                // over.
                cancelRunning = false;
            }
            // Runs outside the lock, so new requests and cancels are handled while data is being
            // transferred.
            download(request);
        }
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        boolean autoplay = request.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
        ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

        // Without a path, ERROR is sent without any DOWNLOADING broadcast.
        if (toPath == null || toPath.length() == 0) {
            broadcastError(uri, "No path to save " + uri);
            return;
        }

        Intent downloading = broadcast("DOWNLOADING", uri);
        downloading.putExtra(EXTRA + "TO_PATH", toPath);
        sendBroadcast(downloading);

        File target = new File(toPath);
        // Data goes to toPath + ".part", so the target path is written only by the rename at the
        // end.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String error = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Published so cancel on another thread can disconnect it.
            runningConnection = connection;
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Any status outside 200–299 is an error, e.g. a 404 gives "HTTP 404 for" plus the
            // uri.
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " for " + uri;
            } else if (isUnacceptable(type, unacceptable)) {
                error = "Unacceptable content type " + type + " for " + uri;
            } else {
                File dir = part.getParentFile();
                if (dir != null) {
                    // The result of mkdirs is not checked; if the folder is missing, opening the
                    // output stream fails and is caught below.
                    dir.mkdirs();
                }
                in = connection.getInputStream();
                out = new FileOutputStream(part);
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read of up to 8192 bytes.
                while (!cancelRunning && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException | RuntimeException e) {
            // The exception that a cancel's disconnect causes also lands here, but the cancel
            // check below is tested before this error.
            error = "Unable to download " + uri + ": " + e.getMessage();
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
            runningConnection = null;
        }

        // A cancel wins over any error: the partial file is removed and only CANCELLED is sent.
        if (cancelRunning) {
            part.delete();
            broadcastCancelled(uri);
            return;
        }
        if (error == null) {
            // OVERWRITE is not read: an older file at the path is replaced, since AudioCacheService
            // decides when to download again.
            target.delete();
            if (!part.renameTo(target)) {
                error = "Unable to save " + toPath;
            }
        }
        if (error != null) {
            // The partial file is removed whenever the download fails for any reason.
            part.delete();
            broadcastError(uri, error);
            return;
        }

        // DOWNLOADED carries the saved path and the request's AUTOPLAY flag back to listeners.
        Intent downloaded = broadcast("DOWNLOADED", uri);
        downloaded.putExtra(EXTRA + "TO_PATH", toPath);
        downloaded.putExtra(EXTRA + "AUTOPLAY", autoplay);
        sendBroadcast(downloaded);
    }

    /** Compares the media type without its parameters, e.g. "text/html; charset=utf-8" is "text/html". */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        String type = contentType.split(";")[0].trim();
        for (String u : unacceptable) {
            // Compared ignoring case and surrounding spaces; null entries in the list are skipped.
            if (u != null && type.equalsIgnoreCase(u.trim())) {
                return true;
            }
        }
        return false;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }
    }

    private Intent broadcast(String name, String uri) {
        // Every broadcast carries the DEFAULT category and the uri it is about.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        return intent;
    }

    private void broadcastCancelled(String uri) {
        sendBroadcast(broadcast("CANCELLED", uri));
    }

    private void broadcastError(String uri, String message) {
        Intent intent = broadcast("ERROR", uri);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
