/*
 * Covers three helpers. UrlTrackTask reads a stream server's status page from a local HttpServer.
 * AssetTrackTask and FileTrackTask read tags through the shadowed MediaMetadataRetriever.
 * SetRingtoneService copies an asset into the media store. AsyncTasks run inline from
 * runTasksAtOnce, and fetchStatus idles the main looper so listener callbacks land in events in
 * order. The status tests show that on failure the listener gets onLoadError with a negative code
 * and then onLoaded with the shared empty result.
 */
package com.norretia.Doja.Cat.Popular.Song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Asset used both for the tag test and as the source the ringtone test copies.
     */
    private static final String ASSET = "Audioplayer_1587183948_fb385e0d15/playlist_0/track_1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Result of the last onLoaded call.
     */
    private AudioResult loaded;

    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void fetchStatus(String uri) {
        new UrlTrackTask(new UrlTrackTask.AudioLoadListener() {
            @Override
            public void onLoaded(AudioResult result) {
                events.add("loaded");
                loaded = result;
            }

            @Override
            public void onLoadError(String badUri, int code) {
                events.add(badUri + " " + code);
            }
        }).execute(uri);
        // Idling delivers the task's callbacks, which are posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String serveStatusPage(String page) throws Exception {
        // Port 0 lets the system pick a free port. The server answers only /7.html while the
        // stream uri ends in ";stream.mp3", so the task must request /7.html on the same host and
        // port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Because tasks run inline, fetchStatus completes before finally stops the server.
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            fetchStatus(uri);
            return uri;
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusPageFillsAudioResult() throws Exception {
        // Comma-separated fields map to current 12, online 1, peak 40, maximum 500, unique 9 and
        // bitrate 128; the rest, including its own comma, is the stream title.
        serveStatusPage("<html><body>12,1,40,500,9,128,Doja Cat - Say So, Live</body></html>");
        assertEquals(List.of("loaded"), events);
        assertEquals(12, loaded.currentListeners);
        assertEquals(1, loaded.online);
        assertEquals(40, loaded.peakListeners);
        assertEquals(500, loaded.maxListeners);
        assertEquals(9, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Doja Cat - Say So, Live", loaded.streamTitle());
    }

    @Test
    public void pageThatIsNotStatusGivesMinus3ThenEmpty() throws Exception {
        String uri = serveStatusPage("<html><body>Not found</body></html>");
        // A page not in the status format gives code -3, then onLoaded still runs with the shared
        // empty result.
        assertEquals(List.of(uri + " -3", "loaded"), events);
        assertSame(AudioResult.empty(), loaded);
    }

    @Test
    public void noServerGivesMinus1ThenEmpty() throws Exception {
        // The port is bound and then closed, so nothing listens on it and the fetch fails with
        // code -1.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String uri = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        fetchStatus(uri);
        assertEquals(List.of(uri + " -1", "loaded"), events);
        assertSame(AudioResult.empty(), loaded);
    }

    @Test
    public void tagsOfAssetAndFileComeBack() throws Exception {
        List<TrackInfo> infos = new ArrayList<>();
        AssetFileDescriptor asset = app.getAssets().openFd(ASSET);
        // The DataSource combines descriptor, offset and length so it matches what AssetTrackTask
        // passes to the retriever.
        DataSource assetSource = DataSource.toDataSource(
                asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Doja Cat");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hot Pink");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        String path = "/sdcard/Music/juicy.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Doja");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Amala");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

        // Both tasks run inline in this order, so infos holds the asset's tags first and the
        // file's second.
        new AssetTrackTask(infos::add).execute(asset);
        new FileTrackTask(infos::add).execute(path);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, infos.size());
        assertEquals("Doja Cat Hot Pink 2019", infos.get(0).artist + " " + infos.get(0).album + " " + infos.get(0).year);
        assertEquals("Doja Amala 2018", infos.get(1).artist + " " + infos.get(1).album + " " + infos.get(1).year);
    }

    private List<String> setRingtone(String track) {
        List<String> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, new IntentFilter(SetRingtoneService.RINGTONE_SET) {{ addAction(SetRingtoneService.ERROR); }});
        // An ASSET item whose file name is resolved under AUDIO_FOLDER.
        AudioItem item = new AudioItem(track, "Track 1", "", AudioItem.Source.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audioplayer_1587183948_fb385e0d15/playlist_0")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent runs on the test thread; the idle after it delivers the local broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void assetTrackBecomesRingtone() throws Exception {
        // The copy is expected at row 1 of the external audio table, and the shadow resolver
        // captures whatever is written to that uri.
        Uri expected = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(expected, copied);

        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), setRingtone("track_1.wav"));

        try (InputStream in = app.getAssets().open(ASSET)) {
            // The bytes written must equal the asset byte for byte.
            assertArrayEquals(in.readAllBytes(), copied.toByteArray());
        }
        assertEquals(true, shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The inserted uri must become the default ringtone.
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void missingTrackBroadcastsError() {
        // An asset that does not exist yields only the ERROR broadcast.
        assertEquals(List.of(SetRingtoneService.ERROR), setRingtone("missing.wav"));
    }
}
