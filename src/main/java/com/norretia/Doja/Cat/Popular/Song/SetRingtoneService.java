/*
 * Runs on the IntentService worker thread, one intent at a time: it reads the track, asset folder
 * and sound type from the extras, copies the track's bytes into the public folder for that type,
 * registers the copy with the media store flagged as ringtone, notification or alarm, and makes it
 * the system default for that type. Afterwards it sends a local broadcast, RINGTONE_SET on success
 * or ERROR when an IOException or RuntimeException stopped it.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into shared storage and makes it the phone's ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes both the extra keys read from the start intent and the two broadcast actions.
     */
    static final String PREFIX = "com.norretia.Doja.Cat.Popular.Song.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless setSound returns normally, so listeners hear one of the two results
        // either way.
        String action = ERROR;
        try {
            setSound(item, folder, type);
            action = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Cannot set " + item.uri, e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kind;
        // Any type other than notification or alarm falls through to the ringtone folder and flag.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kind = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
        // Remote tracks are named after the URL's last path segment, others after the file name.
        String name = item.isRemote() ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        values.put(kind, true);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        try (InputStream in = open(item, folder)) {
            // From Android 10 the media store row is created first with a relative folder and the
            // bytes are written through its content URI; before that the file is written straight
            // into the public folder and then registered by its absolute path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Media store refused " + name);
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("Media store refused " + name);
                }
            }
        }
        // Reached only after the input stream is closed and a URI exists; either insert returning
        // null stops earlier with an IOException.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * The track's bytes: an asset in the playlist's folder, a URL or a file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are checked before remote URLs, and anything else is opened as a local path; an
        // asset a.mp3 in folder tracks is read from tracks/a.mp3, while a null or empty folder
        // reads a.mp3 from the asset root.
        if (item.isAsset()) {
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies 8192-byte chunks until read returns -1 at end of stream; the callers' try blocks
        // close both streams.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
