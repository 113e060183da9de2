/*
 * Keeps an in-memory audio cache map and answers cache queries and updates by delegating to it.
 * The slow work is handed to other services started by intent: downloading files, saving the map
 * to a file and loading it back. Those services report through broadcasts, and three inner
 * receivers turn these into cache state changes and this service's own AudioCache broadcasts;
 * onCreate registers the receivers and onDestroy unregisters them. Switching cache files is
 * sequenced through shared filename fields: the current map is saved first, the requested name
 * waits in pendingFilename, and the saver's result starts the load. Each status change on the map
 * is broadcast and then passed to an optional listener.
 */
package com.wellatix.lagu.anak.TK;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.wellatix.lagu.anak.TK.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader by forwarding every lookup and setter to the current cache object,
 * returning an empty default when there is none.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Receives each status change after it has been broadcast; set through setListener and may be
     * null.
     */
    private CacheListener listener;
    /**
     * Holds the actual cache state. It is replaced by the parcel from a LOADED broadcast and set
     * to null in onDestroy, which is why every delegating method checks it for null first.
     */
    private CacheLoader cache;

    /**
     * Name of the file the current map came from. It stays empty until a LOADED broadcast arrives,
     * and switchCache and onDestroy save back to this name.
     */
    private String loadedFilename;
    /**
     * Name of the load in flight. It drops repeated requests for the same file and makes the
     * loader receiver ignore results for any other file, and it is reset to "" when a result
     * arrives.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, used the same way as loadingFilename but by saveCache and the
     * saver receiver.
     */
    private String savingFilename;

    private boolean isLoading;
    private boolean isSaving;

    /**
     * Cache file requested by switchCache while another is loaded; it is loaded once the save of
     * the current file reports back.
     */
    private String pendingFilename;

    /**
     * Each receiver is non-null exactly while it is registered, so onCreate does not register it
     * twice and onDestroy does not unregister it twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Creates a default map so the delegating methods have something to work on before onCreate or
     * any load.
     */
    public AudioCacheService() {
        loadedFilename = "";
        pendingFilename = "";
        // Initialize default cache
        cache = new AudioCacheMap();
    }

    private final Handler handler = new Handler();

    /**
     * From Android 13 (TIRAMISU) a runtime receiver must declare whether it is exported;
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Older versions only have the
     * two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts AudioCacheSaver with the whole map as a parcelable extra. It returns early for an
     * empty name, a null cache, or a save already running for the same name. A different name
     * while a save runs starts a second save and overwrites savingFilename, so only the newer
     * result is acted on.
     */
    private void saveCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null
                || filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The cast needs the concrete AudioCacheMap for the parcel; it is the only type this class
        // ever assigns to cache.
        intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.wellatix.lagu.anak.TK.extra.FILENAME", filename);
        // savingFilename is set before the service starts so the SAVED, CANCELLED or ERROR result
        // can be matched against it.
        isSaving = true;
        savingFilename = filename;
        startService(intent);
    }

    @Override
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }

        return "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String uri, int progress, CacheState status) {
        if (cache != null) {
            cache.setProgressStatus(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public final void setComplete(String uri, boolean complete) {
        if (cache != null) {
            cache.setComplete(uri, complete);
        }
    }

    /**
     * Returns true when the request was handled, not when the download finished. That covers a
     * file already on disk (reported through ALREADY_IN_CACHE) and a download handed to
     * FileDownloader. It returns false for a null or empty uri, a missing cache, or unavailable
     * storage. reDownload skips the already-cached check entirely.
     */
    public final boolean requestDownload(String uri, boolean reDownload, boolean autoplay) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        if (!reDownload && cache.isDownloaded(uri)) {
            String fullPath = cache.getPath(uri);
            File downloadedFile = new File(fullPath);

            // The record can say downloaded while the file itself is gone; in that case control
            // falls through and the file is fetched again.
            if (downloadedFile.exists()) {
                // The file is already in the cache
                cache.setStatus(uri, CacheState.READY);

                Intent intent = new Intent();
                intent.setAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", uri);
                intent.putExtra("com.wellatix.lagu.anak.TK.extra.TO_PATH", fullPath);
                intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", autoplay);

                sendBroadcast(intent);
                return true;
            }
        }

        // The storage check comes only after the already-cached branch, so reporting an existing
        // file does not depend on it.
        if (!CacheSettings.isStorageAvailable()) {
            return false;
        }

        // QUEUED is set before the downloader starts, and cancelDownload only acts on QUEUED or
        // DOWNLOADING entries.
        cache.setStatus(uri, CacheState.QUEUED);

        File cacheDir = new File(cache.getCacheDirectory());
        // mkdirs creates missing parent directories too; its result is ignored, so an existing
        // directory is fine.
        cacheDir.mkdirs();
        // A fresh target path is generated and stored in the cache, then read back from the cache
        // for the intent.
        String saveToPath = cache.generatePath(uri);
        cache.setPath(uri, saveToPath);

        Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
        i.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", uri);
        i.putExtra("com.wellatix.lagu.anak.TK.extra.TO_PATH", cache.getPath(uri));
        i.putExtra("com.wellatix.lagu.anak.TK.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", autoplay);
        i.putExtra("com.wellatix.lagu.anak.TK.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        i.putStringArrayListExtra("com.wellatix.lagu.anak.TK.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(i);
        return true;
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE; used when no specific message
     * is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.wellatix.lagu.anak.TK.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name string, for example "DOWNLOADING", so
     * receivers must compare names.
     */
    final void broadcastStatus(String uri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.wellatix.lagu.anak.TK.extra.STATUS", status.name());
        intent.putExtra("com.wellatix.lagu.anak.TK.extra.FILE", uri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }

        return false;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        }

        return false;
    }

    @Override
    public final CacheState getStatus(String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        }

        return CacheState.NONE;
    }

    @Override
    public final String getPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }

        return "";
    }

    @Override
    public final String getTempPath(String uri) {
        if (cache != null) {
            return cache.getTempPath(uri);
        }

        return "";
    }

    @Override
    public final String generatePath(String uri) {
        if (cache != null) {
            return cache.generatePath(uri);
        }

        return "";
    }

    /**
     * Mirrors saveCache: it skips an empty name, a null cache, or a load already running for the
     * same file, then starts AudioCacheLoader. The new map arrives later through the LOADED
     * broadcast.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null
                || filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.wellatix.lagu.anak.TK.extra.FILENAME", filename);
        isLoading = true;
        loadingFilename = filename;
        startService(intent);

        // Clearing the pending name keeps the saver receiver from loading the same file a second
        // time.
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    /**
     * The filename must be non-null. With nothing loaded it loads directly. Otherwise it saves
     * first and loads afterwards. Example: "a.dat" is loaded and "b.dat" is requested, so
     * pendingFilename becomes "b.dat" and "a.dat" is saved. The SAVED result for "a.dat" calls
     * loadCache("b.dat"), and LOADED then sets loadedFilename to "b.dat".
     */
    public final void switchCache(String filename) {
        if (filename.length() <= 0)
            return;

        if (loadedFilename == null || loadedFilename.length() == 0) {
            loadCache(filename);
        } else if (!filename.equals(loadedFilename)) {
            // Remember the requested file; it is loaded once the current cache is saved
            pendingFilename = filename;
            saveCache(loadedFilename);
        } else {
            // Already loaded the filename we want. Clear the pending filename
            pendingFilename = "";
        }
    }

    /**
     * Sends an explicit CANCEL action to FileDownloader only for QUEUED or DOWNLOADING entries.
     * The status changes later, when the downloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheState status = cache.getStatus(uri);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.wellatix.lagu.anak.TK.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is nothing to delete: no cache, an empty uri, unavailable storage,
     * or an entry not marked downloaded. It returns true as soon as the work is handled or
     * started; the outcome comes as a DELETED or ERROR broadcast. An empty stored path returns
     * true with no state change.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !CacheSettings.isStorageAvailable()
                || !cache.isDownloaded(uri))
            return false;

        final String path = cache.getPath(uri);
        if (path == null || path.length() <= 0) {
            return true;
        }

        File f = new File(path);
        // When the file is already gone, the entry is marked incomplete and READY straight away,
        // and no DELETED broadcast is sent in this case.
        if (!f.exists()) {
            cache.setComplete(uri, false);
            cache.setStatus(uri, CacheState.READY);
            return true;
        }

        // The callback rechecks cache because onDestroy sets it to null, which can happen before
        // the result arrives.
        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean success) {
                if (success) {
                    if (cache != null) {
                        cache.setComplete(uri, false);
                        cache.setStatus(uri, CacheState.READY);
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.DELETED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", uri);
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.TO_PATH", path);
                    sendBroadcast(intent);
                } else {
                    // The error message is built from a string resource with the path filled in,
                    // and the uri goes in the FILE extra.
                    String message = getString(R.string.unable_to_delete_file, path);
                    Intent intent = new Intent();
                    intent.setAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE", message);
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.FILE", uri);
                    sendBroadcast(intent);
                }
            }
        }).execute(path);
        return true;
    }

    /**
     * Shared by the saver and loader receivers; the FILENAME extra carries the cache file name,
     * not a download uri.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.wellatix.lagu.anak.TK.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a ServiceBinder wrapping this service, so they can call its methods
        // directly.
        return new ServiceBinder<>(this);
    }


    /**
     * Replaces a null cache or the EMPTY sentinel with a fresh map, then installs the status
     * listener and registers each receiver once.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change is broadcast as STATUS_CHANGE and then forwarded to the outside
        // listener. The LOADED branch installs the same wrapper again because it replaces the map.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String uri, CacheState status) {
                broadcastStatus(uri, status);

                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellatix.lagu.anak.TK.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.wellatix.lagu.anak.TK.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.wellatix.lagu.anak.TK.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.wellatix.lagu.anak.TK.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellatix.lagu.anak.TK.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.wellatix.lagu.anak.TK.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.wellatix.lagu.anak.TK.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);
            // Save state is reset together with registration so that a stale in-flight name cannot
            // block a new save.
            isSaving = false;
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellatix.lagu.anak.TK.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.wellatix.lagu.anak.TK.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.wellatix.lagu.anak.TK.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);
            isLoading = false;
            loadingFilename = "";
        }
    }

    /**
     * Receivers are unregistered and savingFilename is cleared before the final save, so that save
     * is not skipped as a duplicate of a save running under the same name. When nothing was
     * loaded, loadedFilename is empty and saveCache returns early. Afterwards the listener is
     * detached and cache is dropped, so the delegating methods return defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFilename = "";
        }

        saveCache(loadedFilename);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Dispatches on the intent action and needs a non-null intent and action. START and SET_ITEM
     * only keep the service started. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless new intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.wellatix.lagu.anak.TK.AudioCache.action.START")) {

        } else if (action.equals("com.wellatix.lagu.anak.TK.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                // SAVE_CACHE and LOAD_CACHE both fall back to the same default file name when none
                // is given.
                filename = "com.wellatix.lagu.anak.TK_cache.dat";
            }

            saveCache(filename);

        } else if (action.equals("com.wellatix.lagu.anak.TK.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                filename = "com.wellatix.lagu.anak.TK_cache.dat";
            }

            loadCache(filename);

        } else if (action.equals("com.wellatix.lagu.anak.TK.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD")) {

            String uri = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI");
            // The OVERWRITE extra of the incoming intent becomes requestDownload's reDownload
            // flag.
            boolean reDownload = intent.getBooleanExtra("com.wellatix.lagu.anak.TK.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", false);
            requestDownload(uri, reDownload, autoplay);

        } else if (action.equals("com.wellatix.lagu.anak.TK.AudioCache.action.DELETE")) {

            String uri = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI");
            deleteCachedFile(uri);

        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Translates FileDownloader broadcasts into cache status changes and AudioCache broadcasts.
     * Each branch ignores a uri the current map does not contain, for example one from a cache
     * file that has since been switched out. DOWNLOADING is tested by its own if, so the chain
     * below it simply finds no match for that action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.wellatix.lagu.anak.TK.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI");

                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
                    return;
                }

                String path = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.TO_PATH");
                // The status is updated first, then the event is re-broadcast under the AudioCache
                // action together with the target path.
                cache.setStatus(uri, CacheState.DOWNLOADING);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", uri);
                downloadingIntent.putExtra("com.wellatix.lagu.anak.TK.extra.TO_PATH", path);
                AudioCacheService.this.sendBroadcast(downloadingIntent);
            }

            if ("com.wellatix.lagu.anak.TK.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI");

                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
                    return;
                }

                String savedPath = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.TO_PATH");
                // setComplete comes before setStatus, so the item is already marked complete by
                // the time its status reads DOWNLOADED.
                cache.setComplete(uri, true);
                cache.setStatus(uri, CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", false);
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadedIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", uri);
                downloadedIntent.putExtra("com.wellatix.lagu.anak.TK.extra.TO_PATH", savedPath);
                downloadedIntent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", autoplay);
                AudioCacheService.this.sendBroadcast(downloadedIntent);
            } else if ("com.wellatix.lagu.anak.TK.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI");

                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
                    return;
                }

                // Only the status changes here; no separate AudioCache broadcast is sent from this
                // branch.
                cache.setStatus(uri, CacheState.CANCELLED);
            } else if ("com.wellatix.lagu.anak.TK.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI");

                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) {
                    return;
                }

                cache.setStatus(uri, CacheState.ERROR);

                // The downloader's own message is forwarded when it is present; otherwise the
                // generic error broadcast is used.
                String message = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FILE", uri);
                    AudioCacheService.this.sendBroadcast(errorIntent);
                } else {
                    AudioCacheService.this.broadcastError();
                }
            }
        }
    }

    /**
     * Acts only on results for the save in flight, matched by savingFilename. All three outcomes
     * clear the save state and then load any pending file, so a cache switch goes ahead even when
     * the save was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if ("com.wellatix.lagu.anak.TK.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FILENAME");

                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                Intent savedIntent = new Intent();
                savedIntent.setAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FILENAME", filename);
                AudioCacheService.this.sendBroadcast(savedIntent);
                isSaving = false;
                savingFilename = "";

                // If we've requested a change in the meantime, go ahead and load it now
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.wellatix.lagu.anak.TK.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FILENAME");

                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // The cancellation is reported with the cache file name, then handled like a
                // finished save.
                AudioCacheService.this.broadcastCancelled(filename);
                isSaving = false;
                savingFilename = "";

                // If we've requested a change in the meantime, go ahead and load it now
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.wellatix.lagu.anak.TK.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FILENAME");

                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // A save error is reported through the generic error broadcast, so no file name or
                // message reaches listeners.
                AudioCacheService.this.broadcastError();
                isSaving = false;
                savingFilename = "";

                // If we've requested a change in the meantime, go ahead and load it now
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Acts only on the load in flight, matched by loadingFilename; a stale or foreign result is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if ("com.wellatix.lagu.anak.TK.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FILENAME");

                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }

                // The loaded map replaces the current one outright. This code does not carry the
                // listener over from the old object, so it is installed on the new one below.
                loadedFilename = filename;
                cache = (AudioCacheMap)intent.getParcelableExtra("com.wellatix.lagu.anak.TK.extra.AUDIO_CACHE");

                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }

                cache.setListener(new CacheListener() {
                    @Override
                    public final void onStatusChanged(String uri, CacheState status) {
                        broadcastStatus(uri, status);

                        if (listener != null) {
                            listener.onStatusChanged(uri, status);
                        }
                    }
                });

                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FILENAME", filename);
                AudioCacheService.this.sendBroadcast(loadedIntent);
                isLoading = false;
                loadingFilename = "";
            } else if ("com.wellatix.lagu.anak.TK.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FILENAME");

                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }

                // A cancelled or failed load leaves loadedFilename and cache unchanged, so the
                // previously held map stays in use.
                AudioCacheService.this.broadcastCancelled(filename);
                isLoading = false;
                loadingFilename = "";
            } else if ("com.wellatix.lagu.anak.TK.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FILENAME");

                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }

                AudioCacheService.this.broadcastError();
                isLoading = false;
                loadingFilename = "";
            }
        }
    }
}
