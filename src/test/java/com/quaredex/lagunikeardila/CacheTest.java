/*
 * Drives the cache actions in Audio138181's row context menu against LocalServer, then checks the
 * cache, the files on disk and the host's player. Each test starts with open, which waits until
 * the list holds four rows and the cache has loaded its file, so that menu choices only run once
 * the rows and the cache state exist. download picks a label on row 1, the remote track, and
 * blocks until that URL is DOWNLOADED. The other tests build on it to check playing, a fresh
 * player, cancelling, deleting and rewinding. Each test closes its server through
 * try-with-resources, which frees the fixed port for the next test.
 */
package com.quaredex.lagunikeardila;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static com.quaredex.lagunikeardila.Screens.await;
import static com.quaredex.lagunikeardila.Screens.choose;
import static com.quaredex.lagunikeardila.Screens.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache jobs of a row's context menu on Audio138181, whose second row is a remote file. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * URL of the second row's remote track, and the key the tests pass to the cache for its
     * status, item and paths; LocalServer answers this path once withPlaylistFiles has run.
     */
    static final String TRACK2 = LocalServer.BASE + "/files/track2.wav";

    /** Opens Audio138181 and waits for its expanded list and its cache file. */
    static Audio138181 open(Host host) throws Exception {
        Audio138181 screen = host.launch("Audio138181");
        // Four rows are the two tracks plus the feed's two episodes, as OpenScreensTest lists
        // them; waiting on loadedFile as well keeps later status checks from reading the cache
        // before it has loaded.
        await(host, () -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 4
                && "Audio138181_cache.dat".equals(host.cache.loadedFile));
        return screen;
    }

    /**
     * Returns only once the cache reports TRACK2 as DOWNLOADED, whichever download label was
     * chosen, so callers can inspect the stored file right away.
     */
    static void download(Host host, Audio138181 screen, String label) throws Exception {
        choose(host, screen.getListView(), 1, label);
        await(host, () -> host.cache.getStatus(TRACK2) == CacheState.DOWNLOADED);
    }

    @Test
    public void downloadStoresTheFile() throws Exception {
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Host host = new Host();
            Audio138181 screen = open(host);
            download(host, screen, "Download");
            CacheItem entry = host.cache.getItem(TRACK2);
            assertTrue(entry.isDownloaded());
            assertTrue(entry.path.startsWith(host.cache.getCacheDirPath()));
            // The stored file must be exactly as long as the asset the server sends for track2, so
            // a partial copy fails here.
            assertEquals(new File("src/main/assets/Audio138181/playlist_599770_495624_138181/welcome.wav").length(),
                    new File(entry.path).length());
            assertFalse(new File(host.cache.getTempPath(TRACK2)).exists());
            // Plain Download must not start playback, unlike the label used in the next test.
            assertFalse(host.audio.isPlaying());
        }
    }

    @Test
    public void downloadAndPlayPlaysTheFile() throws Exception {
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Host host = new Host();
            Audio138181 screen = open(host);
            download(host, screen, "Download and play");
            await(host, () -> host.audio.isPlaying());
            assertEquals(TRACK2, host.audio.getCurrentItem().getUri());
            // Not streaming shows the player read the downloaded file rather than the server's
            // URL.
            assertFalse(host.audio.isStreaming());
        }
    }

    @Test
    public void aDownloadOfAnEarlierRunPlaysFromItsFile() throws Exception {
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Host host = new Host();
            Audio138181 screen = open(host);
            download(host, screen, "Download");
            // A new player, which heard no DOWNLOADED broadcast, still finds the file.
            AudioService player = Robolectric.buildService(AudioService.class).create().get();
            player.setPlaylist(screen.playlist);
            player.onStartCommand(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
                    .putExtra("com.quaredex.lagunikeardila.extra.TRACK_INDEX", 1), 0, 1);
            await(host, player::isPlaying);
            // Not streaming shows this player found the stored file through the cache, even though
            // it missed the broadcast.
            assertFalse(player.isStreaming());
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // 128 KB sent as 128 pieces of 1 KB with 50 ms after each takes about 6.4 s, long
            // enough to catch the status at DOWNLOADING and cancel.
            server.slowly("/files/track2.wav", "audio/x-wav", new byte[128 * 1024], 50);
            // Only the feed is added, so the screen can still expand to four rows; any other file
            // path answers 404 until withPlaylistFiles runs.
            server.on("/feed.xml", "application/rss+xml", LocalServer.FEED);
            Host host = new Host();
            Audio138181 screen = open(host);
            pick(screen.getListView(), 1, "Download");
            // Host.settle waits for a download to end, so the services are run by hand until the
            // download is under way.
            for (int i = 0; i < 500 && host.cache.getStatus(TRACK2) != CacheState.DOWNLOADING; i++) {
                ShadowLooper.idleMainLooper();
                Intent next = shadowOf(host.app).getNextStartedService();
                if (next != null) {
                    host.start(next);
                }
                Thread.sleep(20);
            }
            assertEquals(CacheState.DOWNLOADING, host.cache.getStatus(TRACK2));
            choose(host, screen.getListView(), 1, "Cancel download");
            // Waits for any status other than DOWNLOADING, so the next line can tell a cancel
            // apart from a finished or failed download.
            await(host, () -> host.cache.getStatus(TRACK2) != CacheState.DOWNLOADING);
            assertEquals(CacheState.CANCELLED, host.cache.getStatus(TRACK2));
            // Neither the final file nor the temporary file may remain after a cancel.
            assertFalse(new File(host.cache.getPath(TRACK2)).exists());
            assertFalse(new File(host.cache.getTempPath(TRACK2)).exists());
            // A download asked for after the cancel runs normally.
            server.withPlaylistFiles();
            download(host, screen, "Download");
            assertTrue(new File(host.cache.getPath(TRACK2)).isFile());
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Host host = new Host();
            Audio138181 screen = open(host);
            download(host, screen, "Download");
            String path = host.cache.getPath(TRACK2);
            choose(host, screen.getListView(), 1, "Delete download");
            // Deleting puts the track back to READY, the state the test waits on.
            await(host, () -> host.cache.getStatus(TRACK2) == CacheState.READY);
            assertFalse(new File(path).exists());
            assertFalse(host.cache.isCached(TRACK2));
            // The player no longer takes the deleted file: the track streams again.
            choose(host, screen.getListView(), 1, "Play");
            await(host, () -> host.audio.isPlaying());
            assertTrue(host.audio.isStreaming());
        }
    }

    @Test
    public void rewindSeeksTheCurrentTrackToItsStart() throws Exception {
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Host host = new Host();
            Audio138181 screen = open(host);
            choose(host, screen.getListView(), 0, "Play");
            await(host, () -> host.audio.isPlaying());
            String uri = host.audio.getCurrentItem().getUri();
            // A stored progress of 40 lets the rewind be seen resetting it to 0.
            host.cache.setProgress(uri, 40);
            host.audio.seekTo(4000);
            // Settling lets the seek land before the position is read.
            host.settle();
            assertTrue(host.audio.getPosition() >= 4000);
            choose(host, screen.getListView(), 0, "Rewind");
            // Under 1000 ms rather than exactly 0 allows for a little playing after the seek back
            // to the start.
            assertTrue(host.audio.getPosition() < 1000);
            assertEquals(0, host.cache.getItem(uri).progress);
            assertTrue(host.audio.isPlaying());
        }
    }
}
