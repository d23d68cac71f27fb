/*
 * Persists one audio cache index from a foreground IntentService. Each intent names a file; the
 * index that AudioCacheService holds for that name is written with AudioCacheMap.writeTo, and a
 * local broadcast reports the outcome. The broadcast action ends in the result word and carries
 * the same filename, so a screen can match the answer to its request. foregroundNotification is
 * shared by the audio cache services and is built the same way each time.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the index of the audio cache file FILENAME (AudioCacheService.getCacheMap) to the app's files dir.
 * Broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.norretia.Doja.Cat.Popular.Song.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the audio cache's services while they run in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // Notification channels exist only from Android O on, and a notification there needs its
        // channel created first; creating it again with the same id on later calls is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true).setShowWhen(false).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request goes to the foreground before IntentService queues the intent, so
        // the write keeps running; IntentService stops the service itself once its queue is empty.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "SAVED";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        try {
            // A filename with no index behind it is treated like a write failure, so the sender
            // still gets an ERROR broadcast rather than silence.
            if (cacheMap == null) {
                throw new IOException("No audio cache " + filename);
            }
            cacheMap.writeTo(this, filename);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The action is the shared prefix plus SAVED or ERROR; receivers must register the exact
        // names and the default category added next.
        Intent done = new Intent("com.norretia.Doja.Cat.Popular.Song.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
