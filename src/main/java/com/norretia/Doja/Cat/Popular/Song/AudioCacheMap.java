package com.norretia.Doja.Cat.Popular.Song;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of the audio cache: a CacheItem for every track uri, the least recently used first.
 * Past its size the least recently used track leaves the index and its file is deleted.
 * Kept as JSON in a file of the app's files dir.
 */
public class AudioCacheMap {

    /**
     * Told when the file of a track that left the cache is deleted, or could not be.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String path, boolean isFileDeleted);
    }

    /**
     * Has no FileDeleteListener, so files evicted from this shared instance are deleted without
     * anyone being told.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    StatusListener statusListener;
    FileDeleteListener fileDeleteListener;

    private final int maxItems;
    private final Map<String, String> tempPaths = new HashMap<>();
    /**
     * The third argument true puts the map in access order. Every get and put moves a track to the
     * end, so reads through isCached, getCacheItem and getCachedPath count as use; containsKey
     * does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put. With maxItems 2, a third new track evicts the least recently
            // used one. With 0 or less, every put evicts, so the index stays empty.
            if (size() <= maxItems) {
                return false;
            }
            // The entry leaves the index even when its file cannot be deleted; the listener then
            // gets false.
            deleteFile(eldest.getKey(), eldest.getValue().cachedPath);
            return true;
        }
    };

    public AudioCacheMap(int maxItems, FileDeleteListener fileDeleteListener) {
        this.maxItems = maxItems;
        this.fileDeleteListener = fileDeleteListener;
    }

    private void deleteFile(final String fromUri, final String path) {
        // Tracks with no path, or with a file never written, leave the index without any listener
        // call.
        if (path != null && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    // Read once so the listener cannot turn null between the check and the call.
                    FileDeleteListener listener = fileDeleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(fromUri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The directory of the cached tracks, in the app's cache dir (Android's java.io.tmpdir).
     */
    String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Where a download to the given path is written until it is complete.
     */
    static String tempPath(String path) {
        return path + ".tmp";
    }

    synchronized boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Whether the track has a saved file in the cache.
     */
    synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.saved;
    }

    synchronized CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getItemStatus(String fromUri) {
        return getCacheItem(fromUri).state;
    }

    /**
     * The file of the track: the one in its item, or else a name made from its uri in the cache directory.
     */
    synchronized String getCachedPath(String fromUri) {
        // A null uri gets "" and nothing is added to the index.
        if (fromUri == null) {
            return "";
        }
        CacheItem item = items.get(fromUri);
        if (item != null && item.cachedPath.length() > 0) {
            return item.cachedPath;
        }
        // Example: ".../a/Song 1.mp3?x=1" gives "Song 1.mp3", then "Song_1.mp3", stored as "<hex
        // hash of the uri>_Song_1.mp3". A uri ending in "/" gives an empty name and only the hash
        // part.
        String name = fromUri.split("[?#]", 2)[0];
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash prefix keeps two uris ending in the same file name apart, unless their
        // hashCodes are equal.
        return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    synchronized String createTempPath(String fromUri) {
        // Example: ".../x_Song.mp3" gives ".../x_Song.mp3.tmp".
        return tempPath(getCachedPath(fromUri));
    }

    synchronized void setTempPath(String fromUri, String path) {
        tempPaths.put(fromUri, path);
    }

    synchronized String getTempPath(String fromUri) {
        String path = tempPaths.get(fromUri);
        return path != null ? path : "";
    }

    /**
     * Adding here can evict the eldest track and delete its file.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            item.cachedPath = getCachedPath(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Called on the caller's thread while this map's lock is held.
     */
    private void changed(String fromUri, CacheItem item) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, item.state);
        }
    }

    /**
     * Sets the state of the track, adding the track to the cache if it is not there.
     */
    synchronized void setItemStatus(String fromUri, CacheItem.CacheState status) {
        // A newly added track always reports its state, even when it equals the default.
        boolean added = !items.containsKey(fromUri);
        CacheItem item = itemFor(fromUri);
        if (added || item.state != status) {
            item.state = status;
            changed(fromUri, item);
        }
    }

    /**
     * Unlike setItemStatus, this and setItemSize do nothing for a track not in the index.
     */
    synchronized void setItemSaved(String fromUri, boolean isSaved) {
        CacheItem item = items.get(fromUri);
        if (item != null && item.saved != isSaved) {
            item.saved = isSaved;
            changed(fromUri, item);
        }
    }

    synchronized void setItemSize(String fromUri, int size) {
        CacheItem item = items.get(fromUri);
        if (item != null && item.size != size) {
            item.size = size;
            changed(fromUri, item);
        }
    }

    /**
     * Adds the track if needed and always notifies, even when nothing changed.
     */
    synchronized void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheState status) {
        CacheItem item = itemFor(fromUri);
        item.size = size;
        item.state = status;
        changed(fromUri, item);
    }

    /**
     * A copy taken under the lock, so callers can iterate it without the lock. The CacheItem
     * objects are shared, not copied.
     */
    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    /**
     * Takes in the tracks of another cache; where both have a track, the other's item wins.
     */
    void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map's lock is taken and released before this one's, so the two locks are never
        // held at once.
        List<Map.Entry<String, CacheItem>> otherItems = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems) {
                // The other's tracks become the most recent, in its order. Its CacheItem objects
                // are shared, and each put can evict this map's tracks and delete their files.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the index to the app's files dir.
     */
    void writeTo(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : entries()) {
            CacheItem item = entry.getValue();
            // Only these five fields are written; temp paths are not kept.
            array.put(new JSONObject().put("uri", entry.getKey()).put("saved", item.saved)
                    .put("state", item.state.name()).put("cachedPath", item.cachedPath).put("size", item.size));
        }
        // MODE_PRIVATE replaces any earlier file of that name.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads an index written by writeTo; FileNotFoundException when there is none.
     */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            // readLine drops line breaks. JSONArray.toString writes a single line, so nothing is
            // lost.
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        }
        JSONArray array = new JSONArray(text.toString());
        // This map has no listener and the default size. If the file holds more tracks than that,
        // the least recently used are evicted while reading, and their files deleted.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.saved = object.optBoolean("saved");
            // An unknown state name throws IllegalArgumentException, which the throws clause does
            // not list.
            item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
            item.cachedPath = object.optString("cachedPath");
            item.size = object.optInt("size");
            // A missing "uri" throws JSONException and the whole read fails.
            cacheMap.items.put(object.getString("uri"), item);
        }
        return cacheMap;
    }
}
