/*
 * Drives AudioCacheService through the Host rule against a local HTTP server, then checks the
 * results through local broadcasts, the files on disk and the cache maps. Each test starts the
 * service with a START intent and then sends action intents built by action(). It waits for the
 * broadcasts it listens for and reads their extras under the EXTRA prefix. The tests cover status
 * changes, deletion, eviction of the oldest entry, downloads with a notification and autoplay,
 * saving and loading cache files, merging one file into another, and a download that ends after
 * the active cache has changed.
 */
package com.ixdato.ad3iya.mobkiya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * The action and broadcast names are written out here as literals built on the CACHE prefix,
     * so they must match the strings the service uses.
     */
    private static final String CACHE = "com.ixdato.ad3iya.mobkiya.AudioCache.";
    private static final String EXTRA = "com.ixdato.ad3iya.mobkiya.extra.";
    private static final String STATUS_CHANGE = CACHE + "broadcast.STATUS_CHANGE";
    private static final String DOWNLOADING = CACHE + "broadcast.DOWNLOADING";
    private static final String DOWNLOADED = CACHE + "broadcast.DOWNLOADED";
    private static final String ALREADY_IN_CACHE = CACHE + "broadcast.ALREADY_IN_CACHE";
    private static final String DELETED = CACHE + "broadcast.DELETED";
    private static final String SAVED = CACHE + "broadcast.SAVED";
    private static final String LOADED = CACHE + "broadcast.LOADED";
    private static final String ERROR = CACHE + "broadcast.ERROR";

    /**
     * JUnit needs a rule field to be public; this rule delivers service starts, records broadcasts
     * and destroys the services after each test.
     */
    @Rule
    public final Host host = new Host();
    /**
     * Both are set again for each test by startServer.
     */
    private HttpServer server;
    private String base;

    /**
     * The audio host: a path ending in .html answers as a web page, one with "missing" in it
     * with 404, any other with audio bytes.
     */
    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back into base; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = audio(path);

            if (path.contains("missing"))
            {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }

            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The length is always 50000, the size audio() builds.
            exchange.sendResponseHeaders(200, body.length);

            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        // Keys are base plus a file name, so the key base + "a.mp3" is served at the path
        // /audio/a.mp3.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private static byte[] audio(final String path)
    {
        final byte[] body = new byte[50000];

        // Every byte is the low byte of the path's hash, so files fetched from different paths
        // usually differ, and a saved file can be matched to the path it came from.
        Arrays.fill(body, (byte)path.hashCode());
        return body;
    }

    private Intent action(final String name)
    {
        // The explicit component is needed because Host.start reads its class name to find the
        // service.
        return new Intent(CACHE + "action." + name, null, host.app, AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind(final AudioCacheService service)
    {
        // onBind returns a ServiceBinder, and unwrapping it gives the very service object.
        return ((ServiceBinder<AudioCacheService>)service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    /**
     * Writes one byte so that a real file exists under filesDir for the cache to delete.
     */
    private File file(final String name) throws Exception
    {
        final File file = new File(host.app.getFilesDir(), name);

        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(1);
        }

        return file;
    }

    /**
     * Collects, in arrival order, every recorded broadcast with this action whose FROM_URI extra
     * is the key; callers take get(0) as that key's broadcast.
     */
    private List<Intent> all(final String action, final String uri)
    {
        final List<Intent> found = new ArrayList<>();

        for (final Intent intent : host.broadcasts)
        {
            if (action.equals(intent.getAction()) && uri.equals(intent.getStringExtra(EXTRA + "FROM_URI")))
            {
                found.add(intent);
            }
        }

        return found;
    }

    @Test
    public void boundClientAndSetItemIntentChangeAnItemsStatus() throws Exception
    {
        // The receiver is registered before START so that the status broadcast is recorded.
        host.listen(STATUS_CHANGE);
        final AudioCacheService service = host.start(action("START"));
        final CacheServiceApi api = bind(service);
        final List<String> heard = new ArrayList<>();
        final String key = base + "a.mp3";

        // The bound API is the service itself, so a change made through it shows on the service.
        assertSame(service, api);
        api.setStatusListener((changed, status) -> heard.add(changed + " " + status));
        // One change reaches both the listener, as "key STATUS", and a STATUS_CHANGE broadcast
        // that carries the status name and the key under FILE.
        api.setItemStatus(key, CacheItem.Status.QUEUED);
        assertEquals(CacheItem.Status.QUEUED, api.getItem(key).status);
        assertEquals(Arrays.asList(key + " QUEUED"), heard);
        final Intent change = host.await(STATUS_CHANGE);
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, change.getStringExtra(EXTRA + "FILE"));

        // SET_ITEM makes the same change by intent, with the key in FROM_URI and the status as its
        // enum name; the listener hears it as its second call.
        host.start(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", key).putExtra(EXTRA + "STATUS", "ERROR"));
        assertEquals(CacheItem.Status.ERROR, api.getItem(key).status);
        assertEquals(key + " ERROR", heard.get(1));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception
    {
        host.listen(DELETED, ERROR);
        final AudioCacheService service = host.start(action("START"));
        final String key = base + "a.mp3";
        final File file = file("a.mp3");

        // Giving the item a path and setting its flag to true makes it downloaded, as the later
        // isDownloaded checks show.
        service.currentMap.setItemPath(key, file.getPath());
        service.setItemFlag(key, true);
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", key));
        // A successful delete broadcasts the key and the path, removes the file, and sets the item
        // back to READY instead of dropping it.
        final Intent deleted = host.await(DELETED);
        assertEquals(key, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(key));
        assertEquals(CacheItem.Status.READY, service.getItem(key).status);

        // a folder that holds a file can't be deleted
        final String stuck = base + "b.mp3";
        final File folder = new File(host.app.getFilesDir(), "b.mp3");
        folder.mkdir();
        file("b.mp3/inside");
        service.currentMap.setItemPath(stuck, folder.getPath());
        service.setItemFlag(stuck, true);
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", stuck));
        // The failure arrives as an ERROR broadcast with the key under FILE and the formatted
        // message; the item stays downloaded.
        final Intent error = host.await(ERROR);
        assertEquals(stuck, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                     error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isDownloaded(stuck));
    }

    @Test
    public void mapOverItsSizeDeletesTheLeastRecentlyUsedFile() throws Exception
    {
        host.listen(DELETED);
        final AudioCacheService service = host.start(action("START"));
        final String oldest = base + "a.mp3";
        final File file = file("a.mp3");

        service.currentMap.setItemPath(oldest, file.getPath());
        service.setItemFlag(oldest, true);

        // Adding defaultCacheSize() more entries, none of them downloaded, leaves the map one
        // entry over its size. With a size of 100, for example, there would be 101 entries, and
        // a.mp3, added first, is the one evicted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
        {
            service.setItemFlag(base + i, false);
        }

        // Eviction deletes the file, broadcasts DELETED for the key and removes the entry from the
        // map altogether, unlike DELETE.
        assertEquals(oldest, host.await(DELETED).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isLoaded(oldest));
    }

    @Test
    public void downloadFetchesEachUriIntoTheCacheOnce() throws Exception
    {
        host.listen(DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE, ERROR);
        final AudioCacheService service = host.start(action("START"));
        // The shadow of the notification manager lets the receiver read the text of the
        // notification that is posted.
        final NotificationManager notifications = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<CharSequence> shown = new ArrayList<>();
        final IntentFilter progress = new IntentFilter("com.ixdato.ad3iya.mobkiya.FileDownloader.broadcast.PROGRESS");
        // The default category is added as in Host.listen, so progress intents that carry it still
        // match.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // registered after the service's own receiver, so it runs once the service has shown progress
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification).
                    extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }, progress);
        // Passed as AUTOPLAY_INTENT with AUTOPLAY set; the test later expects a broadcast with the
        // action "play" to have been sent.
        final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        final List<String> keys = Arrays.asList(base + "a.mp3", base + "b.mp3");

        for (final String key : keys)
        {
            // Both downloads are requested together, so they may finish in either order.
            host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key).
                putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        }

        // The count reaches 2 once each key has a DOWNLOADED broadcast, whichever finished first.
        host.await(() -> all(DOWNLOADED, keys.get(0)).size() + all(DOWNLOADED, keys.get(1)).size() == 2);

        for (final String key : keys)
        {
            final String path = service.getFilePath(key);

            // The saved bytes must equal what the server sends for /audio/ plus the file name,
            // which shows each key landed in its own file.
            assertArrayEquals(audio("/audio/" + service.getFileName(key)), Files.readAllBytes(new File(path).toPath()));
            // The DOWNLOADING and DOWNLOADED broadcasts both report the path the service gives for
            // the key.
            assertEquals(path, all(DOWNLOADING, key).get(0).getStringExtra(EXTRA + "TO_PATH"));
            assertEquals(path, all(DOWNLOADED, key).get(0).getStringExtra(EXTRA + "TO_PATH"));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
            assertTrue(service.isDownloaded(key));
        }

        // At least one progress update showed the file name as the notification text.
        assertTrue(shown.contains("a.mp3"));
        // The autoplay PendingIntent went out as the first broadcast sent through the application.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // Asking again for a key that is already downloaded broadcasts ALREADY_IN_CACHE without
        // fetching, and the service leaves the foreground.
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", keys.get(0)));
        assertEquals(keys.get(0), host.await(ALREADY_IN_CACHE).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());

        final String page = base + "page.html";
        // An HTML reply is refused: the ERROR broadcast carries the content type under FILE, the
        // item becomes ERROR and no file is left at its path.
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", page));
        assertEquals("text/html", host.await(ERROR).getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());

        // Cleared because await returns the first matching broadcast, and the HTML error is still
        // on the list.
        host.broadcasts.clear();
        final String missing = base + "missing.mp3";
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", missing));
        // A 404 reply is reported with a FILE extra that starts with the status code, and again no
        // file is left.
        assertTrue(host.await(ERROR).getStringExtra(EXTRA + "FILE").startsWith("404"));
        assertFalse(new File(service.getFilePath(missing)).exists());
    }

    @Test
    public void saveCacheWritesThePrivateFileUnlessNothingChanged() throws Exception
    {
        host.listen(SAVED);
        final AudioCacheService service = host.start(action("START"));
        final String key = base + "a.mp3";

        service.setItemStatus(key, CacheItem.Status.QUEUED);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals("saved", host.await(SAVED).getStringExtra(EXTRA + "FILENAME"));
        // The QUEUED status must survive a reload from the private file named by FILENAME.
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(host.app, "saved").getItem(key).status);

        // The started list counts every intent handed to a service; with nothing changed since the
        // last save, the request adds only itself, because the service starts no further intent.
        int started = host.started.size();
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(started + 1, host.started.size());

        // a change made while a save runs is saved by the next one
        host.broadcasts.clear();
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        // The short sleep lets this save get under way before the status changes.
        Thread.sleep(5);
        service.setItemStatus(key, CacheItem.Status.ERROR);
        host.await(SAVED);
        started = host.started.size();
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // The ERROR status set during the earlier save still counts as a change, so this request
        // leads the service to start one more intent, for two in all.
        assertEquals(started + 2, host.started.size());
    }

    @Test
    public void activateCacheLoadsASavedFile() throws Exception
    {
        host.listen(SAVED, LOADED, ERROR);
        final AudioCacheService service = bind(host.start(action("START")));
        final String key = base + "b.mp3";

        // A path outside the cache folder is kept as given, since getFilePath later returns
        // "/music/b.mp3".
        service.currentMap.setItemPath(key, "/music/b.mp3");
        service.setItemFlag(key, true);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "library"));
        host.await(SAVED);
        // as after a restart, only the file holds the cache
        AudioCacheService.putCacheMap("library", null);
        host.broadcasts.clear();

        // activateCache returns before the file is read, so the key isn't loaded yet; the LOADED
        // broadcast marks the point where it is.
        service.activateCache("library", false);
        assertFalse(service.isLoaded(key));
        assertEquals("library", host.await(LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(key));
        assertEquals("/music/b.mp3", service.getFilePath(key));

        // Cleared so that await sees the new LOADED broadcast rather than the first one recorded.
        host.broadcasts.clear();
        // LOAD_CACHE by intent reads the same file again and broadcasts LOADED once more.
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "library"));
        assertEquals("library", host.await(LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(key));

        // Activating a name that has no saved file reports ERROR, and the service can still load
        // "library" afterwards.
        service.activateCache("missing", false);
        host.await(ERROR);

        host.broadcasts.clear();
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "library"));
        assertEquals("library", host.await(LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(key));
    }

    @Test
    public void loaderMergesAnotherFileIntoTheCurrentOneAndDeletesIt() throws Exception
    {
        host.listen(SAVED, LOADED);
        final AudioCacheService service = bind(host.start(action("START")));
        final String theirs = base + "b.mp3";
        final String ours = base + "a.mp3";

        service.currentMap.setItemPath(theirs, "/music/b.mp3");
        service.setItemFlag(theirs, true);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other"));
        host.await(SAVED);
        // Dropping the in-memory map for "other" forces the loader to read its file; the active
        // cache then becomes "current", which holds only a.mp3.
        AudioCacheService.putCacheMap("other", null);
        service.activateCache("current", false);
        service.setItemStatus(ours, CacheItem.Status.QUEUED);

        // AudioCacheLoader is started directly; MERGE_AND_DELETE merges "other" into the active
        // cache and then removes its file.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other").
            putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("other", host.await(LOADED).getStringExtra(EXTRA + "FILENAME"));
        // After the merge both entries are present, and the registered "current" map is still the
        // service's own object, so the merge added to it rather than replacing it.
        assertTrue(service.isDownloaded(theirs));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(ours).status);
        assertSame(service.currentMap, AudioCacheService.getCacheMap("current"));
        // The deletion of the file is polled for rather than asserted, because it can come after
        // LOADED.
        host.await(() -> !host.app.getFileStreamPath("other").exists());
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInItsOwnFile() throws Exception
    {
        host.listen(DOWNLOADED);
        final AudioCacheService service = bind(host.start(action("START")));
        final String key = base + "a.mp3";

        service.activateCache("first", false);
        service.download(key, false, false, null);
        // The path is read while "first" is active, and the switch to "second" happens before the
        // DOWNLOADED broadcast is awaited.
        final String path = service.getFilePath(key);
        service.activateCache("second", false);

        assertEquals(key, host.await(DOWNLOADED).getStringExtra(EXTRA + "FROM_URI"));
        // The finished download is written into the saved "first" file with its path and
        // DOWNLOADED status, while the active "second" map never gains the key.
        final AudioCacheMap first = AudioCacheMap.load(host.app, "first");
        assertTrue(first.isDownloaded(key));
        assertEquals(path, first.getFilePath(key));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(key).status);
        assertFalse(service.isLoaded(key));
    }
}
