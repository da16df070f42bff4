/*
 * Runs each download request through the IntentService queue on one worker thread. Meanwhile
 * onStartCommand, on the main thread, records cancels in the shared cancels map before they are
 * queued. A request is skipped when its URI has a pending cancel, or when its target exists and
 * OVERWRITE is false. Otherwise the service opens an HTTP connection, checks the status code and
 * content type, copies the body into TO_PATH plus ".part" while checking cancels between reads,
 * and renames the part file into place. Each outcome is a broadcast built by createBroadcast:
 * DOWNLOADING first, then DOWNLOADED, CANCELLED or ERROR, with throttled PROGRESS in between.
 */
package com.daldavan.vitaalvia;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI at a time on a worker thread into a file and reports each step as a local
 * broadcast. The body goes to a temporary file that is renamed to TO_PATH only when complete, so
 * an error or a cancel leaves no file behind.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.daldavan.vitaalvia.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.daldavan.vitaalvia.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.daldavan.vitaalvia.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.daldavan.vitaalvia.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.daldavan.vitaalvia.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.daldavan.vitaalvia.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "com.daldavan.vitaalvia.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.daldavan.vitaalvia.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.daldavan.vitaalvia.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.daldavan.vitaalvia.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.daldavan.vitaalvia.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.daldavan.vitaalvia.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.daldavan.vitaalvia.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.daldavan.vitaalvia.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.daldavan.vitaalvia.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.daldavan.vitaalvia.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.daldavan.vitaalvia.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.daldavan.vitaalvia.extra.ERROR_MESSAGE";

    /**
     * Progress goes out at most once per 250 ms of elapsed realtime, plus once at the end, so a
     * fast download does not flood receivers.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URIs with a cancel on its way through the queue, with the cancel's timestamp. onStartCommand
     * fills it on the main thread, so a running download sees it at once and a queued one for the
     * same URI is skipped; the cancel intent itself removes its entry once it is handled, so later
     * requests for the URI download again.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    /**
     * Set in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent joins the queue, which is how a cancel overtakes the
        // download it targets.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null)
                cancels.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0L));
        }
        // The cancel still goes through the queue, so onHandleIntent clears its entry in queue
        // order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Removing with a value drops the entry only if its timestamp matches. After cancels
            // stamped 5 and 9 for one URI, the map holds 9, so handling the first cancel leaves
            // the entry in place, and requests queued between the two cancels are still skipped
            // until the second one is handled.
            if (fromUri != null)
                cancels.remove(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0L));
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Requests without both a source URI and a target path are dropped with no broadcast.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
            return;
        if (cancels.containsKey(fromUri)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        File file = new File(toPath);
        // An existing target counts as a finished download, and the network is not touched, unless
        // OVERWRITE asks for a fresh copy.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(BROADCAST_DOWNLOADED, intent);
            return;
        }

        broadcast(BROADCAST_DOWNLOADING, intent);
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A URI that is not a valid URL throws MalformedURLException, which is an IOException,
            // and so ends as an ERROR broadcast.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 2xx answers go on; a 404, for instance, gives an ERROR whose message holds the
            // code, the reason and the URI.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String mimeType = getMediaType(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Both sides are reduced with getMediaType, so an unacceptable entry "Text/HTML;
            // charset=UTF-8" still matches a response typed text/html; a response with no content
            // type is never rejected.
            if (unacceptable != null && mimeType.length() > 0) {
                for (String type : unacceptable) {
                    if (type != null && mimeType.equals(getMediaType(type))) {
                        broadcastError(intent, "Unacceptable content type " + mimeType + ": " + fromUri);
                        return;
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown, and receivers then see -1 as
            // the total until the final progress broadcast.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressMillis = SystemClock.elapsedRealtime();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before the chunk is written, so a cancel stops the copy within one
                    // read.
                    if (cancels.containsKey(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressMillis = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            // The second check catches a cancel that arrived after the last read.
            if (cancelled || cancels.containsKey(fromUri)) {
                partFile.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            // The final progress always reports completion; with an unknown length the total
            // becomes the bytes read, so 5000 bytes give 5000 of 5000.
            broadcastProgress(intent, progressBytes, totalBytes < 0 ? progressBytes : totalBytes);
            // Removed first because what File.renameTo does with an existing target depends on the
            // platform.
            if (file.exists())
                file.delete();
            if (!partFile.renameTo(file)) {
                partFile.delete();
                broadcastError(intent, "Unable to write " + toPath);
                return;
            }
            broadcast(BROADCAST_DOWNLOADED, intent);
        }
        catch (IOException e) {
            // Any I/O failure while connecting or copying removes the partial file before
            // reporting.
            partFile.delete();
            broadcastError(intent, e.toString());
        }
        finally {
            // Disconnect runs on every path once a connection was opened, including the early
            // returns.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * "Text/HTML; charset=UTF-8" gives "text/html"; null gives "".
     */
    private static String getMediaType(String contentType) {
        if (contentType == null)
            return "";
        int pos = contentType.indexOf(';');
        // Everything after the first semicolon, such as a charset parameter, is dropped.
        if (pos >= 0)
            contentType = contentType.substring(0, pos);
        return contentType.trim().toLowerCase(Locale.US);
    }

    /**
     * Every broadcast carries what FileDownloaderReceiver reads back from the request: FROM_URI,
     * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
     */
    private Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoPlayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        // Left out when absent rather than stored as null.
        if (autoPlayIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        return intent;
    }

    private void broadcast(String action, Intent request) {
        broadcaster.sendBroadcast(createBroadcast(action, request));
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = createBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }
}
