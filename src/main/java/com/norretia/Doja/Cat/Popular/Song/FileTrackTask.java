/*
 * Reads a track's tags with MediaMetadataRetriever in doInBackground. It passes them to the
 * listener in onPostExecute, or passes null when the source cannot be opened or read.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file, given by its path or URL.
 */
public class FileTrackTask extends TrackInfoTask<String, TrackInfo> {

    private final DialogListener listener;

    public FileTrackTask(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A network uri goes through the overload that takes request headers, here none.
            if (AudioItem.isNetworkUri(uri)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
