/*
 * Runs AudioCacheService end to end under Robolectric. Android starts the intents and any helper
 * services they lead to, and each test waits on broadcasts or on state read through the bound
 * service. A local HttpServer serves bodies whose bytes depend on the requested name, so a cached
 * file can be compared byte for byte. Names starting with "slow" stall after 10000 bytes until
 * release is counted down, which lets tests cancel or switch caches while a download runs.
 * writeCacheFile and readCacheFile check the maps kept in the app's files dir.
 */
package com.nortaza.saedqamedy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService started as Android does it, with its helper services, downloading from a
 * server on 127.0.0.1 and answering by its local broadcasts and its bound API.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.nortaza.saedqamedy.AudioCache.broadcast.";
    private static final String EXTRA = "com.nortaza.saedqamedy.extra.";

    /**
     * One count, released by a test or by tearDown, so no stalled handler waits out its 10 seconds
     * after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Android android;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Reports external storage as mounted, so Storage.isAvailable returns true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes a free port, and url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            boolean page = name.equals("page");
            // Bodies are 614400 bytes for names starting with "big" and 20000 bytes otherwise,
            // seeded with the name's length, which is 8 for "song.mp3".
            byte[] body = bytes(name.startsWith("big") ? 600 * 1024 : 20000, name.length());
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 10000 bytes are flushed before any stall, so the client has data and
                // the download is under way while a slow handler waits.
                out.write(body, 0, 10000);
                out.flush();
                if (name.startsWith("slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 10000, body.length - 10000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        android = new Android().listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED",
                BROADCAST + "LOADED", "com.nortaza.saedqamedy.FileDownloader.broadcast.PROGRESS");
        // The START intent creates the service; onBind is then called directly, and the
        // ServiceBinder gives the instance for the bound API.
        Intent start = new Intent("com.nortaza.saedqamedy.AudioCache.action.START", null, android.app, AudioCacheService.class);
        AudioCacheService started = android.start(start);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) started.onBind(start);
        service = binder.getService();
    }

    @After
    public void tearDown() {
        // Releasing first lets a stalled handler finish before the server stops; close then
        // destroys the services and drops the receivers.
        release.countDown();
        android.close();
        server.stop(0);
        // registerCache is static, so it is called with null for each cache name these tests use.
        for (String name : new String[]{"a", "b", "small", "other"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 31 + seed);
        }
        return bytes;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent download(String name) {
        return new Intent("com.nortaza.saedqamedy.AudioCache.action.DOWNLOAD", null, android.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url(name));
    }

    /**
     * The await watches the item's state; the returned broadcast is the first DOWNLOADED recorded,
     * so tests clear broadcasts between downloads.
     */
    private Intent downloaded(String name) {
        android.start(download(name));
        android.await(() -> service.getItem(url(name)).state == CacheItem.CacheState.DOWNLOADED);
        return android.find(BROADCAST + "DOWNLOADED");
    }

    /**
     * Collects the STATUS values of every STATUS_CHANGE whose FILE is the key, in the order sent.
     */
    private List<String> states(String key) {
        List<String> states = new ArrayList<>();
        for (Intent intent : android.broadcasts) {
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction()) && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return states;
    }

    /**
     * Writes a one-item map, flagged as cached, to the files dir under filename with mode 0, which
     * is MODE_PRIVATE.
     */
    private void writeCacheFile(String filename, String key, String path) throws IOException {
        AudioCacheMap map = new AudioCacheMap(1, null);
        map.setPath(key, path);
        map.setFlag(key, true);
        try (OutputStream out = android.app.openFileOutput(filename, 0)) {
            map.write(out);
        }
    }

    private AudioCacheMap readCacheFile(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(1, null);
        try (InputStream in = android.app.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void downloadCachesTheServedFileOnce() throws IOException {
        // The checks at the end expect the service to have sent this pending intent, read back
        // from the app's sent broadcasts as action test.AUTOPLAY.
        PendingIntent autoplay = PendingIntent.getBroadcast(android.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String key = url("song.mp3");

        android.start(download("song.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        Intent done = android.await(BROADCAST + "DOWNLOADED");

        assertEquals(key, done.getStringExtra(EXTRA + "FROM_URI"));
        String path = done.getStringExtra(EXTRA + "TO_PATH");
        assertTrue(path.startsWith(service.getCacheDirectory()));
        // The cached bytes must equal the served body, built again with the same seed.
        assertArrayEquals(bytes(20000, "song.mp3".length()), Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(key));
        assertEquals(path, service.getPath(key));
        assertEquals(new File(path).getName(), service.getFileName(key));
        assertTrue(service.getItem(key).flag);
        // Exactly three states, in this order, are sent for the key.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(key));
        assertNotNull(android.find("com.nortaza.saedqamedy.FileDownloader.broadcast.PROGRESS"));
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(android.app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached key answers ALREADY_IN_CACHE with the same path and leaves
        // foreground stopped.
        android.start(download("song.mp3"));
        assertEquals(path, android.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableTypeIsAnErrorAndNothingIsCached() {
        // "page" is served as "text/html; charset=utf-8", and the error message must name that
        // type.
        android.start(download("page"));
        String message = android.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("page")).state);
        assertFalse(service.isCached(url("page")));
        assertFalse(new File(service.getPath(url("page"))).exists());
    }

    @Test
    public void cancelEndsARunningDownload() {
        String key = url("slow.mp3");
        android.start(download("slow.mp3"));
        // The cancel comes before the body can finish, since release is still held and the handler
        // stalls after 10000 bytes.
        android.await(BROADCAST + "DOWNLOADING");
        service.cancelDownload(key);
        // One pass starts any service the cancel queued and idles the looper before the handler is
        // released.
        android.await(() -> true);
        release.countDown();
        // Waits on the state rather than a broadcast; afterwards the file must be neither cached
        // nor left at its path.
        android.await(() -> service.getItem(key).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(key));
        assertFalse(new File(service.getPath(key)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String path = downloaded("song.mp3").getStringExtra(EXTRA + "TO_PATH");
        android.start(new Intent("com.nortaza.saedqamedy.AudioCache.action.DELETE", null, android.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url("song.mp3")));
        assertEquals(path, android.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url("song.mp3")));
    }

    @Test
    public void saveWritesTheMapOnlyIfChangedWhenAsked() throws IOException {
        // No file named "a" exists yet, so selecting it ends in ERROR, which is awaited before
        // going on.
        service.selectCache("a");
        android.await(BROADCAST + "ERROR");
        downloaded("song.mp3");
        Intent save = new Intent("com.nortaza.saedqamedy.AudioCache.action.SAVE_CACHE", null, android.app, AudioCacheService.class);
        android.start(save);
        assertEquals("a", android.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readCacheFile("a").isCached(url("song.mp3")));

        android.broadcasts.clear();
        // putExtra changes the same intent, so this is the SAVE_CACHE sent above plus
        // ONLY_IF_CHANGED, with nothing changed since that save.
        android.start(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        android.await(() -> true);
        // After one pass, no service start is left pending and no SAVED was sent.
        assertNull(shadowOf(android.app).getNextStartedService());
        assertNull(android.find(BROADCAST + "SAVED"));
    }

    @Test
    public void selectLoadsTheFileAndSavesTheOutgoingMap() throws IOException {
        downloaded("song.mp3");
        service.selectCache("a");
        // Loading "a" fails as before; the ERROR carries FILE "", and the items gathered before
        // the switch remain.
        assertEquals("", android.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
        assertTrue("the unnamed map's items stay", service.isCached(url("song.mp3")));

        writeCacheFile("b", "http://b/1.mp3", "/b/1.mp3");
        android.broadcasts.clear();
        // Switching to "b" loads its one item, drops the song from the loaded map and leaves the
        // song saved in file "a".
        service.selectCache("b");
        assertEquals("b", android.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://b/1.mp3"));
        assertFalse(service.isLoaded(url("song.mp3")));
        assertTrue(readCacheFile("a").isCached(url("song.mp3")));

        writeCacheFile("b", "http://b/2.mp3", "/b/2.mp3");
        android.broadcasts.clear();
        // LOAD_CACHE without a filename reloads "b", which has now been rewritten with a different
        // item.
        android.start(new Intent("com.nortaza.saedqamedy.AudioCache.action.LOAD_CACHE", null, android.app, AudioCacheService.class));
        android.await(BROADCAST + "LOADED");
        assertTrue(service.isCached("http://b/2.mp3"));
    }

    @Test
    public void mergeFoldsInTheOtherFileAndDeletesIt() throws IOException {
        service.selectCache("a");
        android.await(BROADCAST + "ERROR");
        writeCacheFile("other", "http://o/1.mp3", "/o/1.mp3");

        service.mergeCacheFile("other");
        // The merge reports LOADED with FILENAME "other" and adds its item; the file is then
        // deleted, which is awaited below.
        assertEquals("other", android.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://o/1.mp3"));
        android.await(() -> !android.app.getFileStreamPath("other").exists());

        writeCacheFile("other", "http://o/2.mp3", "/o/2.mp3");
        service.mergeCacheFile("other");
        // A second merge of a rewritten "other" queues no service start.
        assertNull(shadowOf(android.app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws IOException {
        String key = url("slow.mp3");
        service.selectCache("a");
        android.await(BROADCAST + "ERROR");
        android.start(download("slow.mp3"));
        android.await(BROADCAST + "DOWNLOADING");
        // Switching to "b" while the slow download is stalled saves "a" first; release then lets
        // the download finish.
        service.selectCache("b");
        android.await(BROADCAST + "SAVED");
        release.countDown();

        String path = android.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertTrue(new File(path).isFile());
        // The finished item is not in the loaded "b" map but is cached, with its path, in file
        // "a".
        assertFalse(service.isLoaded(key));
        AudioCacheMap a = readCacheFile("a");
        assertTrue(a.isCached(key));
        assertEquals(path, a.getPath(key));
    }

    @Test
    public void filesPastTheSizeBoundAreDeleted() throws IOException {
        // The "small" map is registered before it is selected; with it, the second 600 KB download
        // evicts the first.
        AudioCacheService.registerCache("small", new AudioCacheMap(1, null));
        service.selectCache("small");
        String first = downloaded("big1.mp3").getStringExtra(EXTRA + "TO_PATH");
        android.broadcasts.clear();

        String second = downloaded("big2.mp3").getStringExtra(EXTRA + "TO_PATH");
        // The eviction is reported as DELETED with the first file's path, and that file is gone
        // from disk and from the map.
        assertEquals(first, android.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(first).exists());
        assertFalse(service.isCached(url("big1.mp3")));

        new File(second).delete();
        // A directory with a child now sits at the second file's path, so deleting it fails, and
        // the next eviction must report unable_to_delete_file.
        assertTrue(new File(second, "keep").mkdirs());
        android.broadcasts.clear();
        downloaded("big3.mp3");
        String error = android.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertEquals(android.app.getString(R.string.unable_to_delete_file, second), error);
    }
}
