/*
 * Fetches a Shoutcast server's status page for a live stream off the main thread and turns it into
 * an AudioResult. doInBackground builds the page URL from the stream's protocol, host and port,
 * downloads the page with read and parses it with parse. Along the way it leaves an error code in
 * a field. Back on the main thread, onPostExecute reports that code when the result is null and
 * then always calls onLoaded, with AudioResult.empty() standing in for null.
 */
package com.norretia.Doja.Cat.Popular.Song;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast status page, 7.html beside the stream URL, into an AudioResult.
 */
public class UrlTrackTask extends TrackInfoTask<String, AudioResult> {

    /**
     * Receives the status of a live stream.
     */
    public interface AudioLoadListener {

        void onLoaded(AudioResult result);

        /**
         * The status could not be read: code -1 when the server cannot be reached, -3 when
         * the page is not a status page. onLoaded(AudioResult.empty()) follows.
         */
        void onLoadError(String uri, int code);
    }

    /**
     * DOTALL lets the body span lines, and the greedy group runs to the last </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final AudioLoadListener listener;
    /**
     * uri and error are written in doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards on the main thread.
     */
    private String uri;
    private int error;

    public UrlTrackTask(AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioResult doInBackground(String... params) {
        uri = params[0];
        // -1 is the starting value, so any IOException, from a malformed URL to a timeout, reports
        // that the server cannot be reached.
        error = -1;
        try {
            URL stream = new URL(uri);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Shoutcast serves the page, not the stream, to browsers.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    AudioResult result = parse(read(connection));
                    // A 200 page that parse rejects still came from a reachable server, hence -3
                    // rather than -1.
                    error = result == null ? -3 : 0;
                    return result;
                }
                // Any status other than 200 counts as not a status page.
                error = -3;
                return null;
            } finally {
                // The disconnect runs on every path, including the returns inside the try.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        if (result == null) {
            listener.onLoadError(uri, error);
            result = AudioResult.empty();
        }
        listener.onLoaded(result);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            char[] buffer = new char[1024];
            // The loop runs until read reports the end with -1, appending only the n characters
            // filled each time.
            for (int n; (n = reader.read(buffer)) > 0; ) {
                page.append(buffer, 0, n);
            }
        }
        return page.toString();
    }

    /**
     * The figures of a status page: "currentListeners,status,peakListeners,maxListeners,
     * uniqueListeners,bitrate,songTitle" in its body; null when the page is not one.
     */
    static AudioResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title in the last field. For example,
        // "12,1,40,100,9,128,Artist - Song, Live" splits into six numbers and "Artist - Song,
        // Live".
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        AudioResult result = new AudioResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field is the server's status, stored as online.
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.title = fields[6].trim();
        return result;
    }
}
