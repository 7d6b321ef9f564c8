/*
 * Takes download requests queued to IntentService's single worker thread. Each one streams its URL
 * through HttpURLConnection into "<TO_PATH>.part", which is renamed onto TO_PATH once the body is
 * complete, and every step goes out as a local broadcast built by reply. Cancels skip the queue:
 * onStartCommand records them in cancels on the main thread, and the worker checks that map before
 * connecting and after every buffer.
 */
package com.nortaza.saedqamedy;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on its worker thread, asking for
 * ACCEPT_HEADER and refusing UNACCEPTABLE_MIME_TYPES and, without OVERWRITE, an existing file.
 * Replies DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each carrying the request's extras. The CANCEL action stops the downloads of
 * FROM_URI that were asked for before it (by TIMESTAMP).
 */
public class FileDownloader extends IntentService {
    /**
     * Only this action does anything; onHandleIntent drops every intent that has an action, so
     * download requests must be sent with none.
     */
    private static final String ACTION_CANCEL = "com.nortaza.saedqamedy.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.nortaza.saedqamedy.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * The time of the latest cancel of each URI. Written on the main thread, read on the worker.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel acts here, on arrival, since a running download holds the worker thread. It is
     * still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP uses the current time, so it stops every request for
                // the URI stamped up to now: a cancel at 1500 stops a request stamped 1000 but not
                // one stamped 2000.
                cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelled = cancels.get(uri);
        return cancelled != null && cancelled >= timestamp;
    }

    private void reply(String action, Intent request, String message, long progressBytes, long totalBytes) {
        Intent broadcast = new Intent("com.nortaza.saedqamedy.FileDownloader.broadcast." + action);
        // An intent filter matches only if it lists every category the intent carries, so
        // receivers must add CATEGORY_DEFAULT to their filters.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which download a reply belongs to, by
        // FROM_URI, TO_PATH or any extra of its own.
        broadcast.putExtras(request);
        if (message != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        broadcast.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before the DOWNLOADING reply, so a request cancelled while it waited in the
        // queue sends only CANCELLED.
        if (isCancelled(uri, timestamp)) {
            reply("CANCELLED", intent, null, 0, 0);
            return;
        }
        reply("DOWNLOADING", intent, null, 0, 0);
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException(getString(R.string.file_exists, toPath));
            }
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division accepts the whole 2xx range: 200 and 206 pass, while 304 and 404
            // fail.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "text/html; charset=utf-8" becomes "text/html", so
            // list entries must be lower case and without parameters to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(getString(R.string.unacceptable_mime_type, type, uri));
            }
            // getContentLength gives -1 when the length is unknown, and 0 stands for unknown in
            // every reply.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            boolean cancelled = false;
            // The streams close when this block ends, before the delete or rename below, so the
            // part file is complete and no longer open.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long reported = System.currentTimeMillis();
                // read returns -1 at end of stream. Once cancelled is set, the loop still performs
                // one more read, whose bytes are dropped, before it stops.
                for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MILLIS) {
                        reported = System.currentTimeMillis();
                        reply("PROGRESS", intent, null, done, total);
                    }
                    cancelled = isCancelled(uri, timestamp);
                }
            }
            if (cancelled) {
                part.delete();
                reply("CANCELLED", intent, null, done, total);
                return;
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to move " + part + " to " + toPath);
            }
            // With an unknown length the total is taken from the bytes read, so 20000 bytes with
            // no length header give 20000 of 20000. This last PROGRESS goes out before DOWNLOADED,
            // so progress always ends at the full size.
            reply("PROGRESS", intent, null, done, Math.max(total, done));
            reply("DOWNLOADED", intent, null, done, Math.max(total, done));
        } catch (IOException e) {
            part.delete();
            reply("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString(), 0, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
