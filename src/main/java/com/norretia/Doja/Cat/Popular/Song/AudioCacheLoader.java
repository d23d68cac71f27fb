/*
 * Loads one audio cache index in the background and registers the parsed map with
 * AudioCacheService under the file's name. The outcome goes out as a local broadcast whose action
 * ends in the result word. A missing file is reported apart from an unreadable or malformed one.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index of the audio cache file FILENAME from the app's files dir and puts it with
 * AudioCacheService.putCacheMap. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.norretia.Doja.Cat.Popular.Song.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.norretia.Doja.Cat.Popular.Song.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // putCacheMap is only reached when readFrom returns, so a failed read registers
            // nothing.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // For example, result FILE_NOT_FOUND gives the action
        // com.norretia.Doja.Cat.Popular.Song.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent done = new Intent("com.norretia.Doja.Cat.Popular.Song.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        // The merge-and-delete flag is only passed through, and it becomes false when the request
        // lacked it.
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
