/*
 * Runs on IntentService's single worker thread, so requests are handled strictly in arrival order,
 * while onStartCommand runs on the main thread. The two threads share cancelTimes: the main thread
 * writes a time per URI, and the worker compares it with the request's TIMESTAMP before starting,
 * after each buffer and after an IOException. Every reply copies all the request's extras, so
 * listeners can match on FROM_URI. An existing TO_PATH is reported DOWNLOADED without any network
 * access unless OVERWRITE is set.
 */
package com.teldano;

import android.app.IntentService;
import android.content.Intent;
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
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras. The data
 * goes to TO_PATH + ".part" (the temp path AudioCacheMap allocates) and is renamed to TO_PATH only
 * when complete, so TO_PATH never holds a partial file.
 */
public class FileDownloader extends IntentService {

    /**
     * Limits PROGRESS broadcasts to about four per second. The first buffer always sends one,
     * because lastProgressTime starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // Time of the latest CANCEL by URI. A request made at or before it is cancelled.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is recorded here, on the main thread, so the download in progress sees it at once.
     * It is still queued, and ignored when its turn comes, so the service stops when all is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without TIMESTAMP is stamped with the current time, so it cancels every request
        // for that URI made up to now. A CANCEL without FROM_URI records nothing but is still
        // queued.
        if (intent != null && "com.teldano.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromURI = intent.getStringExtra("com.teldano.extra.FROM_URI");
            if (fromURI != null) {
                cancelTimes.put(fromURI,
                        intent.getLongExtra("com.teldano.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request without TIMESTAMP counts as made at time 0, so any recorded cancel for its URI
     * stops it. Example: a cancel at 1000 stops requests stamped 900 or 1000 but not one stamped
     * 1001.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.teldano.extra.FROM_URI"));
        return (cancelTime != null
                && cancelTime >= request.getLongExtra("com.teldano.extra.TIMESTAMP", 0L));
    }

    private Intent reply(Intent request, String action) {
        // Every extra of the request is copied onto the reply, so listeners see FROM_URI, TO_PATH
        // and anything else the sender added.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = reply(request, "com.teldano.FileDownloader.broadcast.ERROR");
        intent.putExtra("com.teldano.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    // The media type of a Content-Type header, without parameters
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        // Example: " Audio/MPEG; charset=x" becomes "audio/mpeg". A null header stays null, and
        // the type check below is then skipped.
        int index = contentType.indexOf(';');
        if (index >= 0) {
            contentType = contentType.substring(0, index);
        }
        return contentType.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // CANCEL intents reach this point only because they were queued; their work was already
        // done in onStartCommand.
        if (request == null || "com.teldano.FileDownloader.action.CANCEL".equals(request.getAction())) {
            return;
        }
        // This check comes before any network or file work, so a request cancelled while still
        // queued opens no connection.
        if (isCancelled(request)) {
            broadcast(reply(request, "com.teldano.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        String fromURI = request.getStringExtra("com.teldano.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.teldano.extra.TO_PATH"));
        // OVERWRITE defaults to false, so an existing file is reported DOWNLOADED at once.
        if (!request.getBooleanExtra("com.teldano.extra.OVERWRITE", false) && file.exists()) {
            broadcast(reply(request, "com.teldano.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }
        // The temp name is TO_PATH with ".part" appended, e.g. /x/a.mp3 becomes /x/a.mp3.part.
        File tempFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // DOWNLOADING is sent before connecting, so listeners see it even when the connection
            // then fails with ERROR.
            broadcast(reply(request, "com.teldano.FileDownloader.broadcast.DOWNLOADING"));
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            String accept = request.getStringExtra("com.teldano.extra.ACCEPT_HEADER");
            // An empty ACCEPT_HEADER is treated like a missing one, and the default Accept header
            // is kept.
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            // Any code other than 200 is an error, including other 2xx codes and redirects the
            // connection did not follow. No temp file exists at this point.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(request, getString(R.string.download_http_error, responseCode));
                return;
            }
            String mimeType = mimeType(connection.getContentType());
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra("com.teldano.extra.UNACCEPTABLE_MIME_TYPES");
            // The media type is lower-cased and compared exactly, so list entries must be
            // lower-case to match. A response without a Content-Type always passes.
            if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(request, getString(R.string.download_unacceptable_type, mimeType));
                return;
            }
            // This is -1 when the server sends no length, and listeners get it unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs after each read, so a cancel takes effect within one buffer
                    // of 8192 bytes; the bytes just read are not written.
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = reply(request, "com.teldano.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.teldano.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.teldano.extra.TOTAL_BYTES", totalBytes);
                        broadcast(progress);
                    }
                }
            } finally {
                // The stream is closed before the rename below, so the whole temp file is on disk
                // when it is moved.
                out.close();
                in.close();
            }
            if (cancelled) {
                tempFile.delete();
                broadcast(reply(request, "com.teldano.FileDownloader.broadcast.CANCELLED"));
            } else if (tempFile.renameTo(file)) {
                broadcast(reply(request, "com.teldano.FileDownloader.broadcast.DOWNLOADED"));
            } else {
                tempFile.delete();
                broadcastError(request, getString(R.string.download_failed, file.getPath()));
            }
        } catch (IOException e) {
            // An IOException during a cancelled request is reported as CANCELLED, not as ERROR.
            tempFile.delete();
            if (isCancelled(request)) {
                broadcast(reply(request, "com.teldano.FileDownloader.broadcast.CANCELLED"));
            } else {
                // The exception's class name is used when the exception has no message.
                broadcastError(request, getString(R.string.download_failed,
                        (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName())));
            }
        } finally {
            // Runs on every path, including the early returns after an HTTP error or an
            // unacceptable type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
