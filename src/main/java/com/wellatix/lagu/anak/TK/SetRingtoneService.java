/*
 * Runs each request on the IntentService worker thread and turns a track into the device's
 * ringtone, notification or alarm sound. onHandleIntent reads the track, folder and sound kind
 * from the extras and calls save(). save() opens the track's source, makes a media store entry and
 * copies the bytes into it. The content uri it returns becomes the default sound and is broadcast.
 * Any IOException or RuntimeException along the way is broadcast instead as ERROR with its
 * message.
 */
package com.wellatix.lagu.anak.TK;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the device's ringtone, notification sound or alarm sound: copies it into the
 * shared media storage as that kind of sound, makes it the default, and broadcasts RINGTONE_SET,
 * or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The prefix of every extra name and broadcast action that this service reads or sends.
     */
    private static final String PREFIX = "com.wellatix.lagu.anak.TK.SetRingtoneService.";

    public SetRingtoneService() {
        // IntentService gives this name to its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is missing, the sound is set as the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        // The same intent is sent on both paths. A failure in save() or in setting the default
        // only switches its action and adds a message.
        try {
            Uri sound = save(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result.putExtra(PREFIX + "RINGTONE_URI", sound.toString());
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always a
            // string.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Enters the track in the media store as a sound of the given kind, in the public folder of
     * that kind, and copies it there: from the app's assets, a local file, or for a remote track
     * the file that the cache holds or else the web. The source is opened before the entry is made.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // A null track and a live-source track both end as the ERROR broadcast.
        if (item == null || item.source.isLive()) {
            throw new IOException("No track to set");
        }
        // The public sound folders are on external storage, so it has to be mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("No external storage");
        }
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isDownloadable() && new File(AudioCacheMap.EMPTY.generatePath(item.uri)).exists()) {
            in = new FileInputStream(AudioCacheMap.EMPTY.generatePath(item.uri));
        } else if (item.isDownloadable()) {
            in = new URL(item.uri).openConnection().getInputStream();
        } else {
            in = new FileInputStream(item.uri.replaceFirst("^file://", ""));
        }
        // These are declared outside the try because the copy below uses them.
        String name;
        ContentResolver resolver;
        Uri sound;
        // Until the try-with-resources below takes over the stream, this try closes it when
        // building or inserting the entry throws.
        try {
            // The display name is the last segment of the uri, so ".../song.mp3" gives "song.mp3".
            name = new File(item.uri).getName();
            // Alarm goes to Alarms and notification to Notifications. Any other type value,
            // ringtone included, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
            // For each of the three known types exactly one of these flags is true. Any other type
            // value sets none of them.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // From Android 10 the entry names its folder as a relative path. Before that, it names
            // the absolute file path, whose folder is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            }
            resolver = getContentResolver();
            sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            in.close();
            throw e;
        }
        // insert returns null when the media store refuses the entry. The source is closed here,
        // since no copy will run.
        if (sound == null) {
            in.close();
            throw new IOException("The media store did not take " + name);
        }
        // The try-with-resources now owns the source and closes it together with the entry's
        // output stream.
        try (InputStream source = in; OutputStream out = resolver.openOutputStream(sound)) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at the end of the source.
            for (int read = source.read(buffer); read != -1; read = source.read(buffer)) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            // Deleting the entry after a failed copy leaves no partial sound in the media store.
            resolver.delete(sound, null, null);
            throw e;
        }
        return sound;
    }
}
