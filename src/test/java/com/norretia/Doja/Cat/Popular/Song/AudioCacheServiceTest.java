/*
 * Drives AudioCacheService under Robolectric against a loopback HTTP server that returns the same
 * short body for every path, with status 500 for /fail and an HTML content type for paths ending
 * in .html. Each command calls onStartCommand directly and then runs every service the cache
 * started on the test thread, so downloads, saves and deletes finish and their local broadcasts
 * land in received before the assertions. tearDown destroys the created services, stops the server
 * and restores the temporary-directory property.
 */
package com.norretia.Doja.Cat.Popular.Song;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix for building the cache's action, extra and broadcast names.
     */
    private static final String X = "com.norretia.Doja.Cat.Popular.Song.";
    private static final byte[] TRACK = "ID3 track bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String tmpdir;

    @Before
    public void setUp() throws Exception {
        // The old value is kept so tearDown can put it back for the rest of the JVM.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath()); // as Android sets it
        // Makes every AsyncTask run inline on the thread that executes it, so its result is in
        // place before the command helper returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // An intent with no categories matches whatever categories the filter lists, so adding the
        // default one also lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String result : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction(X + "AudioCache.broadcast." + result);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 asks for any free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The body is written for the 500 status too, so only the status and content type tell
            // a failing path from a good one.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        stopServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService startService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    private void stopServices() {
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        services.clear();
    }

    private void command(AudioCacheService service, String action, String extra, String value) throws Exception {
        service.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value), 0, 1);
        runStartedServices();
    }

    /** Runs the IntentServices the cache service started, delivering their broadcasts. */
    private void runStartedServices() throws Exception {
        // Idling the main looper first delivers anything posted there; the loop then drains the
        // started-service queue until empty, so services started while another runs are also run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must name an explicit class.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        // getDeclaredMethod finds only methods declared on that class itself, so the service must
        // declare onHandleIntent directly; it is protected, hence setAccessible.
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Calling it directly runs the service's work synchronously on the test thread.
        onHandleIntent.invoke(controller.get(), intent);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toPath(String result) {
        String path = null;
        // Scanning goes on so the last matching broadcast wins; null when none matched.
        for (Intent intent : received) {
            if (intent.getAction().equals(X + "AudioCache.broadcast." + result)) {
                path = intent.getStringExtra(X + "extra.TO_PATH");
            }
        }
        return path;
    }

    @Test
    public void downloadCachesTheTrackOnce() throws Exception {
        AudioCacheService cache = startService();
        String uri = url("/track.mp3");
        command(cache, "DOWNLOAD", "FROM_URI", uri);
        String path = cache.getCachedPath(uri);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        assertTrue(cache.getCacheItem(uri).saved);
        assertEquals(path, toPath("DOWNLOADED"));

        // The second request for the same URI must not download again: it reports ALREADY_IN_CACHE
        // with the earlier path.
        command(cache, "DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, toPath("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped()); // nothing to download: no notification stays
    }

    @Test
    public void serverErrorOrHtmlAnswerEndsInError() throws Exception {
        AudioCacheService cache = startService();
        for (String uri : new String[]{url("/fail"), url("/page.html")}) {
            command(cache, "DOWNLOAD", "FROM_URI", uri);
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        }
        // Neither failed answer may leave a file in the cache folder.
        assertEquals(0, new File(app.getCacheDir(), "audio_cache").list().length);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService cache = startService();
        String uri = url("/track.mp3");
        command(cache, "DOWNLOAD", "FROM_URI", uri);
        String path = cache.getCachedPath(uri);
        command(cache, "DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertEquals(path, toPath("DELETED"));
        // The entry is still returned after the delete, with saved cleared.
        assertFalse(cache.getCacheItem(uri).saved);
    }

    @Test
    public void savedCacheLoadsBackAndTakesInAnOlderFile() throws Exception {
        // The .invalid names never resolve, so these URIs only act as keys and nothing is fetched.
        String oldUri = "http://example.invalid/old.mp3";
        String newUri = "http://example.invalid/new.mp3";
        AudioCacheService older = startService();
        // The older file gets a bare DOWNLOADED entry; the newer one also gets saved and a size,
        // so the load can be checked field by field.
        older.setItemStatus(oldUri, CacheItem.CacheState.DOWNLOADED);
        command(older, "SAVE_CACHE", "FILENAME", "old_cache.dat");
        AudioCacheService saving = startService();
        saving.setItemStatus(newUri, CacheItem.CacheState.DOWNLOADED);
        saving.setItemSaved(newUri, true);
        saving.setItemSize(newUri, 42);
        command(saving, "SAVE_CACHE", "FILENAME", "audio_cache.dat");
        // Destroying the saving services and nulling the static maps under both names leaves the
        // fresh service only the saved files to go on.
        stopServices();
        AudioCacheService.putCacheMap("old_cache.dat", null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        AudioCacheService fresh = startService();
        command(fresh, "LOAD_CACHE", "FILENAME", "audio_cache.dat");
        fresh.setCurrentFile("audio_cache.dat");
        CacheItem item = fresh.getCacheItem(newUri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.saved);
        assertEquals(42, item.size);
        // The loaded entry's cachedPath must match the path the service computes for the URI.
        assertEquals(fresh.getCachedPath(newUri), item.cachedPath);

        fresh.mergeAndDeleteFile("old_cache.dat");
        // Runs whatever the merge started before checking that both URIs are present and
        // old_cache.dat is gone from the app's files folder.
        runStartedServices();
        assertTrue(fresh.containsItem(oldUri));
        assertTrue(fresh.containsItem(newUri));
        assertFalse(app.getFileStreamPath("old_cache.dat").exists());
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        AudioCacheService cache = startService();
        String uri = url("/cancelled.mp3");
        // Services are not run here, so the download intent waits in the queue while the cancel is
        // sent.
        cache.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", uri), 0, 1);
        Intent download = shadowOf(app).getNextStartedService();
        cache.cancelDownload(uri);
        // The cancel reaches FileDownloader through startCommand before the queued download runs,
        // so the download ends CANCELLED and leaves no file.
        Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        runService(download);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }
}
