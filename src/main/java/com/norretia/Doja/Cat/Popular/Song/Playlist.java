/*
 * Holds the ordered tracks and the current index, and moves through them in list order or in a
 * shuffled play order kept as an index array. Three nested helpers make instances: a builder that
 * turns parallel string-array resources into tracks, an expander that does the same but replaces
 * each "playlist" entry with the tracks of the .m3u or .pls it names, and a loader that saves a
 * playlist as JSON and rebuilds it. The expander opens asset playlists through a static context
 * that is set only by the builder's constructor or a loader read, so one of those must run first.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of one player screen, with the current track and the shuffle and repeat modes.
 */
public class Playlist {

    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistRepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSourceType { AUTOMATIC }

    public enum PlaylistAdvanceReason { MANUAL }

    // the application context, for the expander's asset reads; set by the builder and the loader
    private static Context appContext;
    /**
     * Shared by every playlist; it stays null until prepare() or the first shuffle creates it.
     */
    private static Random random;

    public String id = "";
    public String title = "";
    public String author = "";
    public String genre = "";
    public String description = "";
    public String version = "";
    public String folder = "";
    public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track, which happens only when the list is empty; setCurrentIndex never
     * stores an invalid index.
     */
    private int current = -1;
    /**
     * order[k] is the item index played k-th in shuffle mode. It is null until first needed and is
     * rebuilt when its length no longer matches the track count.
     */
    private int[] order;

    /**
     * The tracks are copied into the playlist's own list, so later changes to the caller's list do
     * not reach it.
     */
    Playlist(List<AudioItem> tracks) {
        items.addAll(tracks);
        current = items.isEmpty() ? -1 : 0;
    }

    private static void keepContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Sets up the shared Random that shuffle() uses.
     */
    public static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether any track of the resource arrays is of type "playlist", so that it needs expanding.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("playlist".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int currentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            current = index;
        }
    }

    public AudioItem currentItem() {
        return getItem(current);
    }

    /**
     * Moves to the previous track of the play order, wrapping round; returns the new index.
     */
    public int previous() {
        return step(-1);
    }

    /**
     * Moves to the next track of the play order, wrapping round; returns the new index.
     */
    public int advance(PlaylistAdvanceReason reason) {
        return step(1);
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        prepare();
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out and then put first, so a new order continues from the
            // track now playing; with no current track every index is shuffled.
            if (i != current) {
                list.add(i);
            }
        }
        Collections.shuffle(list, random);
        if (isValidIndex(current)) {
            list.add(0, current);
        }
        order = new int[list.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = list.get(i);
        }
    }

    private boolean shuffled() {
        if (shuffleMode != PlaylistShuffleMode.SHUFFLE) {
            return false;
        }
        // An order of the right length is kept, so after the first one the order changes only
        // through an explicit shuffle().
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    // position of the current track in the play order
    private int position() {
        if (!shuffled()) {
            return current;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == current) {
                return i;
            }
        }
        return -1;
    }

    private int step(int delta) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        // Wraps in both directions, with the inner + n undoing Java's negative remainder. With 5
        // tracks, position 0 and delta -1 gives ((-1 % 5) + 5) % 5 = 4, and position 4 with delta
        // 1 gives 0.
        int pos = ((position() + delta) % n + n) % n;
        // In shuffle mode the new position is mapped back through order; with order {2, 0, 1},
        // position 1 makes item 0 current.
        current = shuffled() ? order[pos] : pos;
        return current;
    }

    /**
     * Whether the current track is the last of the play order.
     */
    boolean atLast() {
        // An empty playlist counts as at its last track, since position() and size - 1 are then
        // both -1.
        return position() == items.size() - 1;
    }

    /**
     * Whether the other is the same playlist (same id), whatever its tracks.
     */
    public boolean matches(Playlist other) {
        // Two null ids match, as TextUtils.equals treats two nulls as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Whether the other holds the same tracks in the same order.
     */
    public boolean sameContent(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires the same id, the same tracks in order and the same current index; shuffle and
     * repeat modes are not compared.
     */
    public boolean sameAs(Object other) {
        return other == this || (other instanceof Playlist && matches((Playlist) other)
                && sameContent((Playlist) other) && current == ((Playlist) other).current);
    }

    /**
     * Whether the track at the index is the current one, which the track's menu acts on.
     */
    public boolean isEditable(int index) {
        return index == current && isValidIndex(index);
    }

    public String uriAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first match wins, and a null uri matches a track whose uri is null.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from a screen's four resource arrays.
     */
    public static class PlaylistBuilder {
        public String storageKey;
        public PlaylistSourceType sourceType = PlaylistSourceType.AUTOMATIC;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
        /**
         * Copied as it is into the playlist's id, which stays null unless this is set.
         */
        public String playlistId;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            keepContext(context);
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes,
                                             int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesRes);
            String[] titles = r.getStringArray(titlesRes);
            String[] descriptions = r.getStringArray(descriptionsRes);
            String[] types = r.getStringArray(typesRes);
            // The files array sets the track count. Missing titles, descriptions or types give
            // empty strings through at(), and extra entries in those arrays are ignored.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Source.forType(at(types, i), files[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(tracks);
            playlist.id = playlistId;
            playlist.folder = storageKey != null ? storageKey : "";
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * A null array or an index past its end gives an empty string rather than an exception.
     */
    private static String at(String[] values, int i) {
        return values != null && i < values.length ? values[i] : "";
    }

    /**
     * Makes a playlist of the resource arrays' tracks in which every entry of type "playlist"
     * (an .m3u or .pls, an asset path or a URL) is replaced by the tracks it lists.
     */
    public static class PlaylistExpander {
        public String author = "";
        public String genre = "";
        public String description = "";
        public String version = "";
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by the reading loop at its next
         * entry.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // Works only once: a second call, or one after cancel(), returns without adding
            // tracks.
            if (state != PlaylistLoader.LoaderState.PENDING) {
                return this;
            }
            state = PlaylistLoader.LoaderState.READING;
            try {
                // Cancellation is checked between entries, so a playlist file that is being read
                // is finished before the loop stops.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    String type = at(types, i);
                    if ("playlist".equals(type)) {
                        readPlaylist(files[i], at(descriptions, i));
                    } else {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                AudioItem.Source.forType(type, files[i])));
                    }
                }
                // A cancel during reading keeps the state CANCELLED rather than DONE or FAILED, so
                // build() returns null.
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        private void readPlaylist(String uri, String trackDescription) throws IOException {
            boolean remote = AudioItem.isNetworkUri(uri);
            InputStream in;
            // Remote lists get 15-second connect and read timeouts. Any other uri is opened as an
            // asset path, which needs appContext to be set already.
            if (remote) {
                URLConnection connection = new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(uri);
            }
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Trimming lets indented lines and lines with trailing spaces parse like plain
                    // ones.
                    lines.add(line.trim());
                }
            }
            // entries: uri, title, length in seconds (-1 for a live stream)
            List<String[]> entries = new ArrayList<>();
            // The format is chosen by the uri's extension, ignoring case; anything not ending in
            // .pls is read as m3u.
            if (uri.toLowerCase().endsWith(".pls")) {
                Map<String, String> keys = new HashMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    // eq > 0 skips lines without a key, such as the [playlist] header or "=x".
                    // Keys are lower-cased so "File1" and "file1" match, and a repeated key keeps
                    // its last value.
                    if (eq > 0) {
                        keys.put(line.substring(0, eq).toLowerCase(), line.substring(eq + 1).trim());
                    }
                }
                // Entries run from file1 upward and stop at the first missing number: with file1,
                // file2 and file4, only two tracks are taken.
                for (int n = 1; keys.containsKey("file" + n); n++) {
                    entries.add(new String[] {keys.get("file" + n), keys.get("title" + n),
                            keys.get("length" + n)});
                }
            } else {
                String[] info = {null, null};
                for (String line : lines) {
                    // "#EXTINF:-1,Radio" gives length "-1" and title "Radio" for the next uri
                    // line; without a comma, the whole rest of the line is taken as the length.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        info = comma < 0 ? new String[] {line.substring(8), null}
                                : new String[] {line.substring(8, comma), line.substring(comma + 1)};
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // The pending EXTINF info is used by this uri and then cleared, so it
                        // never carries over to the next one; other lines starting with # are
                        // skipped.
                        entries.add(new String[] {line, info[1], info[0]});
                        info = new String[] {null, null};
                    }
                }
            }
            for (String[] entry : entries) {
                String track = entry[0];
                String type = "asset";
                if (remote) {
                    // Entries of a remote list are resolved against its URL, so a relative one
                    // points into the list's own directory and an absolute URL stays as it is.
                    track = new URL(new URL(uri), track).toString();
                } else if (!AudioItem.isNetworkUri(track) && !track.startsWith("/")) {
                    int slash = uri.lastIndexOf('/');
                    // A relative entry of an asset list gets the list's folder prefixed:
                    // "song.mp3" in "lists/a.m3u" becomes "lists/song.mp3".
                    track = slash < 0 ? track : uri.substring(0, slash + 1) + track;
                } else if (!AudioItem.isNetworkUri(track)) {
                    type = "file";
                }
                // A length of -1 marks a live stream in either format and overrides the type
                // chosen above.
                if ("-1".equals(entry[2] != null ? entry[2].trim() : null)) {
                    type = "stream";
                }
                // Without a title, the name is the last path segment of the resolved track;
                // TextUtils.isEmpty also covers a null title.
                String name = TextUtils.isEmpty(entry[1])
                        ? track.substring(track.lastIndexOf('/') + 1) : entry[1];
                // Every track from a list gets the description of the resource entry that named
                // the list.
                tracks.add(new AudioItem(track, name, trackDescription,
                        AudioItem.Source.forType(type, track)));
            }
        }

        /**
         * The expanded playlist, or null when an entry could not be read or it was cancelled.
         */
        public Playlist build() {
            if (state != PlaylistLoader.LoaderState.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(tracks);
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.genre = genre;
            playlist.description = description;
            playlist.version = version;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.READING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir and reads it back, with the time it was written.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile; finish() never replaces CANCELLED, so a cancel written during a
         * read or write survives its end.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        /**
         * When given to the constructor, getPlaylist() returns it without parsing, and write()
         * saves it.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none.
         */
        public void read(Context context, String file) throws IOException {
            keepContext(context);
            state = LoaderState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file, like any other read error, leaves the state FAILED before the
            // exception is rethrown.
            try (InputStream in = context.openFileInput(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // Only the timestamp is read here; the tracks and other fields are parsed later by
                // getPlaylist().
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                // A JSON error is rethrown wrapped in an IOException, so callers handle one
                // exception type.
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.DONE);
        }

        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        /**
         * The playlist that read() found.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            // Parsing happens once and is cached in playlist; when read() never produced JSON,
            // json is null and so is the result.
            if (playlist == null && json != null) {
                try {
                    List<AudioItem> tracks = new ArrayList<>();
                    JSONArray array = json.getJSONArray("tracks");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject t = array.getJSONObject(i);
                        // Each track needs uri, title, description and a source naming an
                        // AudioItem.Source constant; a missing key or an unknown name fails the
                        // whole playlist.
                        tracks.add(new AudioItem(t.getString("uri"), t.getString("title"),
                                t.getString("description"), AudioItem.Source.valueOf(t.getString("source"))));
                    }
                    Playlist p = new Playlist(tracks);
                    // A playlist saved with a null id has no "id" key, so optString's null
                    // fallback gives back that null; the other text fields default to empty
                    // strings.
                    p.id = json.optString("id", null);
                    p.title = json.optString("title");
                    p.author = json.optString("author");
                    p.genre = json.optString("genre");
                    p.description = json.optString("description");
                    p.version = json.optString("version");
                    p.folder = json.optString("folder");
                    p.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
                    p.repeatMode = PlaylistRepeatMode.valueOf(json.getString("repeatMode"));
                    // An out-of-range saved index is ignored, leaving the first track current, or
                    // -1 for an empty list.
                    p.setCurrentIndex(json.getInt("current"));
                    playlist = p;
                } catch (JSONException | IllegalArgumentException e) {
                    state = LoaderState.FAILED;
                    throw new IOException(e);
                }
            }
            return playlist;
        }

        public void write(Context context, String file) throws IOException {
            state = LoaderState.WRITING;
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                Playlist p = playlist;
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name()));
                }
                timestamp = System.currentTimeMillis();
                // These are the keys getPlaylist() reads back; a null text field is left out by
                // JSONObject.put and later reads as an empty string.
                JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", p.id)
                        .put("title", p.title).put("author", p.author).put("genre", p.genre)
                        .put("description", p.description).put("version", p.version)
                        .put("folder", p.folder).put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name()).put("current", p.current)
                        .put("tracks", tracks);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.DONE);
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }
}
