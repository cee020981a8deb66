/*
 * Checks the cache service directly through Host. host() registers one receiver that appends every
 * cache broadcast to heard in arrival order, and heard(action, file) searches that list. select
 * and load move the service between cache map files, await waits for its asynchronous work, and
 * leaveAndReturn stops and restarts a screen so its sync task runs. Each test builds its own Host,
 * and those needing files run a LocalServer for the test's duration.
 */
package com.quaredex.lagunikeardila;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.quaredex.lagunikeardila.CacheTest.TRACK2;
import static com.quaredex.lagunikeardila.Screens.await;
import static com.quaredex.lagunikeardila.Screens.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the cache jobs: the cache map's files, refused downloads, the cache check, the sync tasks. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    /**
     * Only ep1 is ever registered on a server here, so a request for ep2 gets the server's 404.
     */
    static final String EP1 = LocalServer.BASE + "/files/ep1.wav";
    static final String EP2 = LocalServer.BASE + "/files/ep2.wav";

    /** The cache service's broadcasts, in order. */
    final List<Intent> heard = new ArrayList<>();

    Host host() {
        Host host = new Host();
        // One filter for all three actions; a broadcast's categories must all appear in the
        // filter, so the default category is added for broadcasts that carry it.
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(AudioCacheService.BROADCAST_CACHE_SAVED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return host;
    }

    /**
     * Returns the first match in arrival order; a null file matches any intent with the action,
     * otherwise the file must equal the EXTRA_FILE or EXTRA_FROM_URI extra.
     */
    Intent heard(String action, String file) {
        for (Intent intent : heard) {
            if (intent.getAction().equals(action) && (file == null
                    || file.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
                    || file.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)))) {
                return intent;
            }
        }
        // A broadcast that never arrived fails the test instead of returning null.
        throw new AssertionError("not heard: " + action + " " + file);
    }

    /**
     * Folds state, progress, path and downloaded flag into one string, so a whole record compares
     * in one assertEquals.
     */
    static String describe(CacheItem item) {
        return item.getState() + " " + item.progress + " " + item.path + " " + item.isDownloaded();
    }

    static void select(Host host, String file) throws Exception {
        host.cache.selectCache(file);
        // selectCache finishes later, so this waits until the file is loaded and loading has
        // stopped.
        await(host, () -> file.equals(host.cache.loadedFile) && !host.cache.loading);
    }

    static void load(Host host, String file) throws Exception {
        host.app.startService(new Intent(AudioCacheService.LOAD_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, file));
        host.settle();
        // settle delivers the LOAD_CACHE intent; the wait then covers the load that runs after it.
        await(host, () -> !host.cache.loading);
    }

    @Test
    public void savedMapLoadsBackTheSame() throws Exception {
        Host host = host();
        select(host, "a.dat");
        // Sets every field describe reads, so the reload below must restore each of them.
        host.cache.setProgressStatus(TRACK2, 70, CacheState.DOWNLOADED);
        host.cache.setPath(TRACK2, "/cache/ab.wav");
        host.cache.setDownloaded(TRACK2, true);
        host.cache.setStatus(EP1, CacheState.QUEUED);
        String track2 = describe(host.cache.getItem(TRACK2));
        // Selecting another file saves this one first, then loads the other (new, so empty).
        select(host, "b.dat");
        heard(AudioCacheService.BROADCAST_CACHE_SAVED, null);
        assertFalse(host.cache.contains(TRACK2));
        load(host, "a.dat");
        assertEquals(track2, describe(host.cache.getItem(TRACK2)));
        // A queued status survives the save and reload as well.
        assertEquals(CacheState.QUEUED, host.cache.getStatus(EP1));
        assertTrue(host.cache.getCacheDirPath().endsWith("audio_cache"));
        // A file that isn't a cache map is an error and the loaded map stays.
        try (FileOutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes(StandardCharsets.UTF_8));
        }
        load(host, "bad.dat");
        heard(AudioCacheService.BROADCAST_ERROR, "");
        assertEquals("a.dat", host.cache.loadedFile);
        // The failed load leaves the previous map in place, TRACK2's record included.
        assertEquals(track2, describe(host.cache.getItem(TRACK2)));
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // ep1 answers with an HTML page instead of audio.
            server.on("/files/ep1.wav", "text/html; charset=UTF-8", "<html>sign in</html>");
            Host host = host();
            // true means the download was accepted; the failure only shows later as the ERROR
            // state.
            assertTrue(host.cache.download(EP1, false, false));
            assertTrue(host.cache.download(EP2, false, false));
            host.settle();
            await(host, () -> host.cache.getStatus(EP1) == CacheState.ERROR
                    && host.cache.getStatus(EP2) == CacheState.ERROR);
            // The expected message lacks the charset part of the content type header, so only the
            // media type is reported.
            assertEquals("Unacceptable content type text/html",
                    heard(AudioCacheService.BROADCAST_ERROR, EP1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            assertTrue(heard(AudioCacheService.BROADCAST_ERROR, EP2)
                    .getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).startsWith("HTTP 404"));
            // Neither the final file nor the temporary file is left behind after a failed
            // download.
            for (String uri : new String[] {EP1, EP2}) {
                assertFalse(host.cache.isCached(uri));
                assertFalse(new File(host.cache.getPath(uri)).exists());
                assertFalse(new File(host.cache.getTempPath(uri)).exists());
            }
        }
    }

    @Test
    public void alreadyInCacheOnlyWhileTheFileIsThere() throws Exception {
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Host host = host();
            host.cache.download(TRACK2, false, false);
            // The first download really fetches TRACK2 from the server.
            await(host, () -> host.cache.getStatus(TRACK2) == CacheState.DOWNLOADED);
            String path = host.cache.getPath(TRACK2);
            // The third argument arrives as the EXTRA_AUTOPLAY extra in the broadcast below.
            assertTrue(host.cache.download(TRACK2, false, true));
            // With the file present no service is started at all; the status is set to READY and
            // the broadcast follows once the looper runs.
            assertNull(shadowOf(host.app).peekNextStartedService());
            assertEquals(CacheState.READY, host.cache.getStatus(TRACK2));
            host.settle();
            Intent already = heard(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, TRACK2);
            assertEquals(path, already.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            assertTrue(already.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            // Flagged as cached but its file gone: downloaded afresh (here through the DOWNLOAD intent).
            assertTrue(new File(path).delete());
            host.app.startService(new Intent(AudioCacheService.DOWNLOAD, null, host.app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, TRACK2));
            // start delivers the intent synchronously, so the QUEUED state can be checked before
            // any download work has run.
            host.start(shadowOf(host.app).getNextStartedService());
            assertEquals(CacheState.QUEUED, host.cache.getStatus(TRACK2));
            await(host, () -> host.cache.getStatus(TRACK2) == CacheState.DOWNLOADED);
            // The fresh download is written to the same path as before.
            assertTrue(new File(path).isFile());
        }
    }

    /** Leaves the screen and comes back to it: the cache service binds again and the sync task runs. */
    static void leaveAndReturn(Host host, Activity screen) throws Exception {
        // Settling after the stop lets unbinding and stop handling finish before the screen comes
        // back.
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(screen);
        host.settle();
        ShadowInstrumentation.getInstrumentation().callActivityOnRestart(screen);
        ShadowInstrumentation.getInstrumentation().callActivityOnStart(screen);
        host.settle();
    }

    @Test
    public void syncTaskOfAudio138181() throws Exception {
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Host host = host();
            Audio138181 screen = CacheTest.open(host);
            choose(host, screen.getListView(), 0, "Play");
            await(host, () -> host.audio.isPlaying());
            String playing = host.audio.getCurrentItem().getUri();
            // TRACK2 gets a path and the downloaded flag, but this test writes no file there.
            host.cache.setPath(TRACK2, host.cache.createPath(TRACK2));
            host.cache.setDownloaded(TRACK2, true);
            // EP1 is marked PLAYING although another track is the one playing.
            host.cache.setStatus(EP1, CacheState.PLAYING);
            host.cache.setStatus(EP2, CacheState.QUEUED);
            // An unmetered connection lets the queued item download.
            ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The network is reported as a connected, available Wi-Fi connection.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            leaveAndReturn(host, screen);
            await(host, () -> host.cache.getStatus(EP2) == CacheState.DOWNLOADED);
            // The sync drops TRACK2's cached flag.
            assertFalse(host.cache.isCached(TRACK2));
            // EP1's stale PLAYING becomes STOPPED, while the track that really plays keeps
            // PLAYING.
            assertEquals(CacheState.STOPPED, host.cache.getStatus(EP1));
            assertEquals(CacheState.PLAYING, host.cache.getStatus(playing));
            assertTrue(new File(host.cache.getPath(EP2)).isFile());
        }
    }

    @Test
    public void syncTaskOfAudio138198() throws Exception {
        Host host = host();
        Audio138198 screen = host.launch("Audio138198");
        // This screen loads its own map, named after its class, before the test goes on.
        await(host, () -> "Audio138198_cache.dat".equals(host.cache.loadedFile));
        // Row 2 of this screen is a live stream, which the cache records as STREAMING, not
        // PLAYING.
        choose(host, screen.getListView(), 2, "Play");
        await(host, () -> host.audio.isPlaying());
        String radio = host.audio.getCurrentItem().getUri();
        String one = screen.playlist.getUri(0);
        String two = screen.playlist.getUri(1);
        // Row 0 gets a path and the downloaded flag with no file written, and row 1 a stale
        // PLAYING status.
        host.cache.setPath(one, host.cache.createPath(one));
        host.cache.setDownloaded(one, true);
        host.cache.setStatus(two, CacheState.PLAYING);
        leaveAndReturn(host, screen);
        await(host, () -> host.cache.getStatus(two) == CacheState.STOPPED);
        assertFalse(host.cache.isCached(one));
        assertEquals(CacheState.STREAMING, host.cache.getStatus(radio));
        // Pausing the stream and returning again turns its STREAMING status into PAUSED.
        choose(host, screen.getListView(), 2, "Pause");
        leaveAndReturn(host, screen);
        await(host, () -> host.cache.getStatus(radio) == CacheState.PAUSED);
    }
}
