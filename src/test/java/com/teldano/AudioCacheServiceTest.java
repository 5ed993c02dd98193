/*
 * Robolectric tests drive AudioCacheService against a local HttpServer with three routes: one
 * serves 50000 patterned audio bytes, one serves an HTML page, and one sends a slow stream that
 * runs until the client leaves. A receiver records every local cache broadcast in order.
 * Robolectric does not run started services by itself, so runStartedServices pulls each started
 * intent, builds and starts that service, and waits until it stops itself. It keeps looping, so
 * services started by other services also run. The tests then check the broadcasts, the files on
 * disk, the item states and the foreground state. Cache registries are static, so tearDown
 * destroys every service a test created and clears each named cache.
 */
package com.teldano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * setUp fills this array with i cast to byte, so it holds a repeating pattern rather than
     * zeros, and a shifted or truncated file fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[50000];
    /**
     * These are all the cache names any test registers, so tearDown can clear each one from the
     * static registry.
     */
    private static final String[] FILENAMES = {"saved.cache", "a.cache", "b.cache", "old.cache",
            "new.cache", "first.cache", "second.cache"};

    private Application application;
    private HttpServer server;
    private String baseUrl;
    /**
     * This field is written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * The slow route counts this down after its first chunk, so the cancel test can wait until
     * bytes are flowing before it cancels.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Intents are appended in delivery order, and lastBroadcast searches from the end to find the
     * newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Each service run gets a fresh id, so the wait on getStopSelfId ends only when that
     * particular start stops itself.
     */
    private int startId;
    /**
     * Every service from createService is kept here so that tearDown can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        application = RuntimeEnvironment.getApplication();
        // The array is static, but refilling it every time gives the same content in each test.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; baseUrl reads the actual port back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            respond(exchange, "audio/mpeg", AUDIO);
        });
        server.createContext("/page.mp3", exchange ->
                respond(exchange, "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8)));
        // Sends a chunk every 20 ms until the client goes away
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked response with no announced length, so
            // the client cannot finish early.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 500 chunks at 20 ms each last about 10 seconds. When the client disconnects,
                // write or flush throws and the loop ends.
                for (int i = 0; i < 500; i++) {
                    out.write(AUDIO, 0, 1024);
                    out.flush();
                    // Only the first call matters; once the count is zero, further countDown calls
                    // do nothing.
                    slowStarted.countDown();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // The client cancelled
            }
        });
        // With a cached thread pool, a running slow stream does not block requests to the other
        // routes.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Only these six actions are recorded; any other broadcast is never seen, so lastBroadcast
        // returns null for it.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "LOADED", "SAVED"}) {
            filter.addAction("com.teldano.AudioCache.broadcast." + action);
        }
        // Every category of an intent must appear in the filter, so intents carrying
        // CATEGORY_DEFAULT match only because it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, which also cuts off a slow stream still running.
        server.stop(0);
        // LocalBroadcastManager and the registry are static and outlive the test
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
        // A second onDestroy finds nothing left to do
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        for (String filename : FILENAMES) {
            // Passing null clears the registered cache under each name, so the next test starts as
            // a new process would.
            AudioCacheService.putCache(filename, null);
        }
    }

    /**
     * The exact body length is announced, so the client sees where the response ends.
     */
    private static void respond(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Searches newest first and returns null if the action was never broadcast; tests use that
     * null to assert a broadcast did not happen.
     */
    private Intent lastBroadcast(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (("com.teldano.AudioCache.broadcast." + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Polls every 5 ms for up to 10 seconds, running the main looper before each check so posted
     * broadcasts and callbacks get delivered. After the condition holds, it idles once more so
     * work posted by the last step is delivered too. If the deadline passes, assertTrue fails the
     * test.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Plays the system's part: runs each started service intent until nothing new is started.
     */
    private void runStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop ends when nothing is
        // left, including intents started by the services run here.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // The component's class name in the intent picks which service class is built, for
            // example FileDownloader or AudioCacheSaver.
            ServiceController<? extends Service> controller = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create();
            int id = ++startId;
            controller.startCommand(0, id);
            // The service works on another thread, so destroy waits for stopSelf with this start's
            // id. For example, the second service run gets id 2 and is destroyed only after it
            // calls stopSelf(2).
            waitFor(() -> shadowOf(controller.get()).getStopSelfId() == id);
            controller.destroy();
        }
    }

    /**
     * The service is created but never started; tests call its methods directly or send commands
     * through startCommand.
     */
    private ServiceController<AudioCacheService> createService() {
        ServiceController<AudioCacheService> service =
                Robolectric.buildService(AudioCacheService.class).create();
        services.add(service);
        return service;
    }

    /**
     * Builds the full action and extra names from their suffixes and passes start id 1.
     */
    private void startCommand(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent("com.teldano.AudioCache.action." + action);
        intent.putExtra("com.teldano.extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    // Stands in for an item downloaded earlier: its file on disk, the item persisted
    private void putDownloadedItem(AudioCacheService service, String key) throws IOException {
        // Size 42 is what is recorded and later loaded back, independent of the 50000 bytes
        // actually written to the file.
        service.setItemSizeAndState(key, 42, CacheItem.State.DOWNLOADED);
        service.setItemPersisted(key, true);
        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
    }

    @Test
    public void downloadEndsDownloadedWithTheFileInTheCache() throws Exception {
        AudioCacheService service = createService().get();
        String url = baseUrl + "/track.mp3";

        // downloadFile returns true and marks the item QUEUED before anything runs; the fetch
        // itself happens only inside runStartedServices.
        assertTrue(service.downloadFile(url));
        assertEquals(CacheItem.State.QUEUED, service.getCacheItem(url).state);
        runStartedServices();

        Intent downloaded = lastBroadcast("DOWNLOADED");
        assertNotNull(downloaded);
        assertEquals(url, downloaded.getStringExtra("com.teldano.extra.FROM_URI"));
        String path = downloaded.getStringExtra("com.teldano.extra.TO_PATH");
        assertEquals(service.getFilePath(url), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // After a successful download, no ".part" file is left next to the cached file.
        assertFalse(new File(path + ".part").exists());
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorNamingTheUrl() throws Exception {
        AudioCacheService service = createService().get();
        String url = baseUrl + "/page.mp3";

        service.downloadFile(url);
        runStartedServices();

        Intent error = lastBroadcast("ERROR");
        assertNotNull(error);
        assertEquals(url, error.getStringExtra("com.teldano.extra.FILE"));
        // The error message must include the content type that was received.
        assertTrue(error.getStringExtra("com.teldano.extra.ERROR_MESSAGE").contains("text/html"));
        assertNull(lastBroadcast("DOWNLOADED"));
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedItemIsAlreadyInCacheWithoutDownloadOrForegroundUnlessOverwritten() throws Exception {
        AudioCacheService service = createService().get();
        String url = baseUrl + "/track.mp3";
        service.downloadFile(url);
        runStartedServices();

        assertTrue(service.downloadFile(url));
        // ALREADY_IN_CACHE is delivered through the main looper, so idling is enough; no service
        // needs to run.
        shadowOf(Looper.getMainLooper()).idle();

        Intent already = lastBroadcast("ALREADY_IN_CACHE");
        assertNotNull(already);
        assertEquals(service.getFilePath(url), already.getStringExtra("com.teldano.extra.TO_PATH"));
        // After a cache hit the item reads READY rather than DOWNLOADED.
        assertEquals(CacheItem.State.READY, service.getCacheItem(url).state);
        assertNull(shadowOf(application).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        File file = new File(service.getFilePath(url));
        // Shrinking the file to three bytes means the final assertArrayEquals passes only if
        // OVERWRITE fetched the track again.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        Intent overwrite = new Intent("com.teldano.AudioCache.action.DOWNLOAD");
        overwrite.putExtra("com.teldano.extra.FROM_URI", url);
        overwrite.putExtra("com.teldano.extra.OVERWRITE", true);
        service.onStartCommand(overwrite, 0, 1);
        runStartedServices();
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void offlineDownloadStartsNothing() {
        AudioCacheService service = createService().get();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting the active network to null makes the device look offline to the service.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        assertFalse(service.downloadFile(baseUrl + "/track.mp3"));
        assertNull(shadowOf(application).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        AudioCacheService service = createService().get();
        String url = baseUrl + "/slow.mp3";
        service.downloadFile(url);
        // FileDownloader is run by hand here because runStartedServices would wait the whole slow
        // stream out before returning.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(application).getNextStartedService()).create();
        downloader.startCommand(0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        service.cancelDownload(url);
        Intent cancel = shadowOf(application).getNextStartedService();
        assertEquals("com.teldano.FileDownloader.action.CANCEL", cancel.getAction());
        // The CANCEL intent goes to the same downloader instance with start id 2, and the test
        // waits for stopSelf(2).
        downloader.withIntent(cancel).startCommand(0, 2);
        waitFor(() -> shadowOf(downloader.get()).getStopSelfId() == 2);

        assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
        assertNull(lastBroadcast("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedMark() throws Exception {
        AudioCacheService service = createService().get();
        String url = baseUrl + "/track.mp3";
        service.downloadFile(url);
        runStartedServices();
        String path = service.getFilePath(url);

        startCommand(service, "DELETE", "FROM_URI", url);
        // The delete finishes off the main thread, so the test waits for its DELETED broadcast.
        waitFor(() -> lastBroadcast("DELETED") != null);

        assertEquals(path, lastBroadcast("DELETED").getStringExtra("com.teldano.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.State.READY, service.getCacheItem(url).state);
    }

    @Test
    public void saveCacheThenLoadCacheInANewInstanceGivesTheSameItems() throws Exception {
        ServiceController<AudioCacheService> first = createService();
        // The test switches first so that the items are recorded under "saved.cache".
        first.get().switchToFile("saved.cache");
        runStartedServices();
        putDownloadedItem(first.get(), "http://host/one.mp3");
        first.get().setItemState("http://host/two.mp3", CacheItem.State.ERROR);
        String path = first.get().getFilePath("http://host/one.mp3");
        // With an empty FILENAME the save goes to the current file, as the SAVED broadcast naming
        // "saved.cache" shows.
        startCommand(first.get(), "SAVE_CACHE", "FILENAME", "");
        runStartedServices();
        assertEquals("saved.cache", lastBroadcast("SAVED").getStringExtra("com.teldano.extra.FILENAME"));
        first.destroy();
        // This runs any services that destroy started before the registry is cleared.
        runStartedServices();
        // A new process: nothing registered
        AudioCacheService.putCache("saved.cache", null);

        AudioCacheService second = createService().get();
        startCommand(second, "LOAD_CACHE", "FILENAME", "saved.cache");
        runStartedServices();
        // The test switches after loading so that the service reads the loaded items.
        second.switchToFile("saved.cache");

        CacheItem one = second.getCacheItem("http://host/one.mp3");
        assertEquals(CacheItem.State.DOWNLOADED, one.state);
        assertTrue(one.persisted);
        assertEquals(42, one.size);
        assertEquals(path, one.filePath);
        assertEquals(CacheItem.State.ERROR, second.getCacheItem("http://host/two.mp3").state);
        // An item in ERROR is kept in the saved file but does not count as cached.
        assertFalse(second.isCached("http://host/two.mp3"));
    }

    @Test
    public void switchToFileSavesTheCurrentFileAndLoadsItBack() throws Exception {
        AudioCacheService service = createService().get();
        String url = baseUrl + "/track.mp3";
        // The first switch keeps what was recorded before it
        putDownloadedItem(service, "http://host/early.mp3");
        service.switchToFile("a.cache");
        runStartedServices();
        // The item recorded before the first switch is still cached under "a.cache".
        assertTrue(service.isCached("http://host/early.mp3"));
        service.downloadFile(url);
        runStartedServices();

        service.switchToFile("b.cache");
        runStartedServices();
        // An item downloaded under "a.cache" is not visible while "b.cache" is current.
        assertFalse(service.hasItem(url));

        // Forgotten as after a restart, so switching back reads the saved file
        AudioCacheService.putCache("a.cache", null);
        service.switchToFile("a.cache");
        runStartedServices();

        // Because the registry was cleared, switching back must load the file, which the LOADED
        // broadcast confirms.
        assertEquals("a.cache", lastBroadcast("LOADED").getStringExtra("com.teldano.extra.FILENAME"));
        assertTrue(service.isCached(url));
        assertTrue(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedByTheNextSaveIfChanged() throws Exception {
        AudioCacheService service = createService().get();
        service.switchToFile("saved.cache");
        runStartedServices();
        startCommand(service, "SAVE_CACHE", "FILENAME", "");
        Intent save = shadowOf(application).getNextStartedService();
        // onHandleIntent runs synchronously on the test thread, so the file is written before the
        // next line runs, while SAVED waits in the main looper's queue.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // After the saver wrote the file, before its SAVED is delivered, in a later millisecond
        Thread.sleep(5);
        service.setItemState("http://host/late.mp3", CacheItem.State.ERROR);
        // Idling delivers the queued SAVED only after the late change has been made.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(lastBroadcast("SAVED"));

        Intent onlyIfChanged = new Intent("com.teldano.AudioCache.action.SAVE_CACHE");
        onlyIfChanged.putExtra("com.teldano.extra.ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED, a new save is started because the late change came after the
        // saver's write.
        service.onStartCommand(onlyIfChanged, 0, 1);
        assertNotNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void loadAndMergeTakesInTheOtherFileAndDeletesIt() throws Exception {
        ServiceController<AudioCacheService> first = createService();
        first.get().switchToFile("old.cache");
        runStartedServices();
        putDownloadedItem(first.get(), "http://host/old.mp3");
        // This save names "old.cache" explicitly instead of using the current file.
        startCommand(first.get(), "SAVE_CACHE", "FILENAME", "old.cache");
        first.destroy();
        runStartedServices();
        AudioCacheService.putCache("old.cache", null);

        AudioCacheService service = createService().get();
        service.switchToFile("new.cache");
        runStartedServices();
        putDownloadedItem(service, "http://host/new.mp3");
        File oldFile = application.getFileStreamPath("old.cache");
        // The old file must exist before the merge, or the test would prove nothing about its
        // deletion.
        assertTrue(oldFile.exists());

        service.loadAndMerge("old.cache");
        runStartedServices();

        assertTrue(service.isCached("http://host/old.mp3"));
        assertTrue(service.isCached("http://host/new.mp3"));
        // The merged item also appears in the registered "new.cache", not only in this instance.
        assertTrue(AudioCacheService.getCache("new.cache").isCached("http://host/old.mp3"));
        assertNull(AudioCacheService.getCache("old.cache"));
        // The old file is deleted asynchronously, so the test polls until it is gone.
        waitFor(() -> !oldFile.exists());
        // Flagged as not found, so it is not tried again
        service.loadAndMerge("old.cache");
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenBackByTheUpdater() throws Exception {
        AudioCacheService service = createService().get();
        String url = baseUrl + "/track.mp3";
        service.switchToFile("first.cache");
        runStartedServices();
        service.downloadFile(url);
        // Switched away before the download runs
        service.switchToFile("second.cache");
        runStartedServices();

        assertEquals(url, lastBroadcast("DOWNLOADED").getStringExtra("com.teldano.extra.FROM_URI"));
        // The downloaded item is not visible under "second.cache".
        assertFalse(service.hasItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Clearing the registry forces the switch back to read "first.cache" from storage.
        AudioCacheService.putCache("first.cache", null);
        service.switchToFile("first.cache");
        runStartedServices();
        assertTrue(service.isCached(url));
        // The DOWNLOADED state found there shows that the finished download was written back to
        // the first file.
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(url).state);
    }

    @Test
    public void evictionPastTheSizeDeletesTheLeastRecentlyUsedFile() throws Exception {
        AudioCacheService service = createService().get();
        putDownloadedItem(service, "http://host/0.mp3");
        putDownloadedItem(service, "http://host/1.mp3");
        String path0 = service.getFilePath("http://host/0.mp3");
        String path1 = service.getFilePath("http://host/1.mp3");
        // Item 0 is used after item 1, so item 1 is the eldest
        service.isCached("http://host/0.mp3");

        // Items 2 through getDefaultCacheSize join items 0 and 1, one over the size. For example,
        // with a size of 3 there would be items 0 to 3, four in all, so one must go.
        for (int i = 2; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemState("http://host/" + i + ".mp3", CacheItem.State.READY);
        }
        // Deleting the evicted file happens asynchronously, so the test waits for its DELETED
        // broadcast.
        waitFor(() -> lastBroadcast("DELETED") != null);

        Intent deleted = lastBroadcast("DELETED");
        assertEquals("http://host/1.mp3", deleted.getStringExtra("com.teldano.extra.FROM_URI"));
        assertEquals(path1, deleted.getStringExtra("com.teldano.extra.TO_PATH"));
        assertFalse(new File(path1).exists());
        assertFalse(service.hasItem("http://host/1.mp3"));
        assertTrue(new File(path0).exists());
        assertTrue(service.isCached("http://host/0.mp3"));
    }

    @Test
    public void autoplayDownloadSendsItsPendingIntent() throws Exception {
        AudioCacheService service = createService().get();
        // The PendingIntent sends a global broadcast, so it is found among the application's
        // broadcast intents rather than by the local receiver.
        PendingIntent play = PendingIntent.getBroadcast(application, 0,
                new Intent("com.teldano.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent("com.teldano.AudioCache.action.DOWNLOAD");
        download.putExtra("com.teldano.extra.FROM_URI", baseUrl + "/track.mp3");
        download.putExtra("com.teldano.extra.AUTOPLAY", true);
        download.putExtra("com.teldano.extra.AUTOPLAY_INTENT", play);

        service.onStartCommand(download, 0, 1);
        runStartedServices();

        assertNotNull(lastBroadcast("DOWNLOADED"));
        boolean played = false;
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            played |= "com.teldano.test.PLAY".equals(intent.getAction());
        }
        assertTrue(played);
    }
}
