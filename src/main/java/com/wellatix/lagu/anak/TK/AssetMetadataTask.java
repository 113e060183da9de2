/*
 * Reads a bundled asset's tags off the main thread: doInBackground points a MediaMetadataRetriever
 * at the asset descriptor, readTags builds the TrackInfo, and onPostExecute hands it to the
 * listener on the main thread.
 */
package com.wellatix.lagu.anak.TK;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of a bundled asset, then closes its descriptor.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor can cover only part of a
            // larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return LocalMetadataTask.readTags(retriever);
        }
        catch (RuntimeException e) {
            // A failed read yields null, which the listener receives like any result.
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException | RuntimeException e) {
                // nothing more to free
            }
            try {
                fd.close();
            }
            catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
