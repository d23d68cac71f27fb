/*
 * Reads the artist, album and year tags of one asset track off the main thread. onPostExecute then
 * hands the tags, or null when reading failed, to the dialog listener on the main thread.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track in the app's assets.
 */
public class AssetTrackTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final DialogListener listener;

    public AssetTrackTask(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor asset = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset lies inside the APK, so the retriever gets the shared descriptor together
            // with this asset's offset and length.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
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
