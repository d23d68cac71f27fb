/*
 * Downloads one file per request intent on the IntentService worker thread, streaming FROM_URI
 * into a temporary file and renaming it onto TO_PATH only once it is complete. Cancels are taken
 * in onStartCommand, which runs on the main thread as intents arrive, and are stored as a time per
 * uri in a shared map. The worker compares that time with the request's TIMESTAMP before
 * connecting and after every read. Each outcome is sent as a local broadcast whose action ends in
 * the result.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into a temporary file and moves it to TO_PATH when it is complete.
 * The CANCEL action stops the downloads of FROM_URI asked for before it.
 * Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR with the extras of the request.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.norretia.Doja.Cat.Popular.Song.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.norretia.Doja.Cat.Popular.Song.FileDownloader.broadcast.";
    private static final String EXTRA = "com.norretia.Doja.Cat.Popular.Song.extra.";
    private static final String DOWNLOADED = "DOWNLOADED";
    private static final String CANCELLED = "CANCELLED";

    /** The time of the last CANCEL of each uri. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are recorded here rather than in onHandleIntent, because the worker takes
        // intents one at a time and would reach a cancel only after the download it targets had
        // ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP uses the current time, so it stops every request for
                // that uri stamped at or before now.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || toPath == null) {
            return;
        }
        File file = new File(toPath);
        // Without OVERWRITE an existing target is reported as DOWNLOADED at once, with no
        // DOWNLOADING or PROGRESS broadcasts.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(broadcast(intent, DOWNLOADED));
            return;
        }
        File temp = new File(AudioCacheMap.tempPath(toPath));
        String result;
        String errorMessage = null;
        try {
            result = download(intent, fromUri, temp);
            // A failed rename becomes an IOException, so it is reported as ERROR like a network
            // failure.
            if (result.equals(DOWNLOADED) && !temp.renameTo(file)) {
                throw new IOException("Unable to move " + temp + " to " + file);
            }
        } catch (IOException e) {
            result = "ERROR";
            errorMessage = e.toString();
        }
        // After CANCELLED or ERROR the partial temp file is removed, and TO_PATH only ever
        // receives a completed download through the rename.
        if (!result.equals(DOWNLOADED)) {
            temp.delete();
        }
        Intent done = broadcast(intent, result);
        if (errorMessage != null) {
            done.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        send(done);
    }

    private boolean isCancelled(Intent request, String fromUri) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request stamped 1000 is stopped by a cancel stamped 1000 or 1200 but not by one
        // stamped 900, so a request made after a cancel still runs. A request without TIMESTAMP
        // counts as 0 and is stopped by any cancel recorded for its uri.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    /**
     * Downloads into temp; DOWNLOADED or CANCELLED, or an IOException for a failed or refused answer.
     */
    private String download(Intent request, String fromUri, File temp) throws IOException {
        if (isCancelled(request, fromUri)) {
            return CANCELLED;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type is lower-cased first, so "Text/HTML;
            // charset=utf-8" is checked as "text/html".
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable type " + type);
            }
            long totalBytes = Math.max(connection.getContentLengthLong(), 0L);
            send(broadcast(request, "DOWNLOADING"));
            long progressBytes = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (isCancelled(request, fromUri)) {
                        // Returning here still closes both streams and disconnects through the try
                        // blocks, and the caller then deletes the temp file.
                        return CANCELLED;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.elapsedRealtime();
                    // PROGRESS is sent at most once per 500 ms of elapsed time; lastProgressTime
                    // starts at 0, so the first chunk sends one.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        send(broadcast(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            return DOWNLOADED;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A broadcast of the given result that carries the request's extras.
     */
    private static Intent broadcast(Intent request, String result) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the extras lets a receiver match each result to its request.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
