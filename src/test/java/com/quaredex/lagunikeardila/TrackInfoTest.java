/*
 * Tests the track info flow on both screens: a long press on a row, picking "Track info", a
 * progress dialog while TrackBindingTask works, then the info dialog. Rows with no data are
 * hidden, and row() reads them as null. Local assets get fake tags through
 * ShadowMediaMetadataRetriever, keyed by a data source that tag() makes stable. Remote files are
 * keyed by URL, and streams are served a 7.html status page. Two tests swap in a
 * PausedExecutorService so background work runs only when the test calls runAll. That lets a
 * cancel or a recreation land in the middle of a fetch. reset clears the shadows after each test
 * so that tags and the executor override do not carry over.
 */
package com.quaredex.lagunikeardila;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.quaredex.lagunikeardila.Screens.await;
import static com.quaredex.lagunikeardila.Screens.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track info from a row's context menu: the progress dialog (3), then the info dialog (2). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The asset behind row 0 of Audio138198; WELCOME is the asset behind row 0 of Audio138181.
     */
    static final String ONE = "Audio138198/playlist_599770_495624_138198/sample_one.wav";
    static final String WELCOME = "Audio138181/playlist_599770_495624_138181/welcome.wav";

    @After
    public void reset() {
        // These shadows keep static registries that outlive a single test, so they are cleared
        // here.
        ShadowMediaMetadataRetriever.reset();
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
    }

    /** Lets the main looper's clock run on so that windows are laid out. */
    static void frame() {
        // Advancing the clock by 100 ms runs the tasks that become due, including the layout
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Settles until the info dialog shows; the first HTML parse alone takes seconds here. */
    static void awaitInfo(Host host) throws Exception {
        host.settle();
        // The info dialog is recognised by its title_text view, which the progress dialog lacks.
        await(host, () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        frame();
    }

    /** Long-presses the row at position and picks "Track info" in the context menu shown. */
    static void trackInfo(ListActivity screen, int position) {
        // A frame first lays out the list, so the row's child view exists for the long press.
        frame();
        pick(screen.getListView(), position, screen.getString(R.string.audio_context_menu_track_info));
    }

    /** The text of a row of the dialog shown last, or null when the row is hidden. */
    static String row(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        // Any visibility other than VISIBLE counts as hidden. A missing id fails with a
        // NullPointerException rather than returning null.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * The host's part: the shadow retriever keys a descriptor source by the descriptor object,
     * which each openFd makes anew, so the test keys descriptors by their offset in the apk.
     */
    static void tag(Host host, String asset, int key, String value) throws Exception {
        // Every descriptor maps to "asset@" plus its offset in the apk, so the descriptor opened
        // here and the one the app opens later share a key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd(asset);
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), key, value);
        // Only the offset is kept as the key, so this descriptor can be closed once the metadata
        // is registered.
        afd.close();
    }

    @Test
    public void assetTagsShownOnBothScreens() throws Exception {
        Host host = new Host();
        tag(host, ONE, METADATA_KEY_ARTIST, "Ann Artist");
        tag(host, ONE, METADATA_KEY_ALBUM, "First Album");
        tag(host, ONE, METADATA_KEY_YEAR, "2011");
        tag(host, ONE, METADATA_KEY_GENRE, "Speech");
        // No server is needed here because ONE is an asset of this screen.
        trackInfo(host.launch("Audio138198"), 0);
        awaitInfo(host);
        assertEquals("Sample One", row(R.id.title_text));
        assertEquals("Ann Artist", row(R.id.artist_text));
        assertEquals("First Album", row(R.id.album_text));
        assertEquals("2011", row(R.id.year_text));
        // A local file is not a stream, so the Shoutcast row stays hidden.
        assertNull(row(R.id.shoutcast_text));
        assertEquals("The first spoken sample stored with the app.", row(R.id.description_text));

        // No artist tag: the album artist stands in; no album or year: those rows are hidden.
        tag(host, WELCOME, METADATA_KEY_ALBUMARTIST, "Band");
        // Audio138181 needs the served playlist files. The dialog outlives the server, so the
        // checks run after it closes.
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            trackInfo(host.launch("Audio138181"), 0);
            awaitInfo(host);
        }
        assertEquals("Welcome", row(R.id.title_text));
        assertEquals("Band", row(R.id.artist_text));
        assertNull(row(R.id.album_text));
        assertNull(row(R.id.year_text));
        assertEquals("A short spoken welcome stored with the app.", row(R.id.description_text));
    }

    @Test
    public void remoteTagsShown() throws Exception {
        Host host = new Host();
        // The retriever is given the remote track's URL, so the tags are keyed by that URL.
        ShadowMediaMetadataRetriever.addMetadata(LocalServer.BASE + "/files/track2.wav", METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(LocalServer.BASE + "/files/track2.wav", METADATA_KEY_YEAR, "1999");
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Audio138181 screen = host.launch("Audio138181");
            trackInfo(screen, 1);
            awaitInfo(host);
            // showingTrackInfo is set while the info dialog is shown.
            assertTrue(screen.showingTrackInfo);
        }
        assertEquals("Track Two", row(R.id.title_text));
        assertEquals("Remote Artist", row(R.id.artist_text));
        assertNull(row(R.id.album_text));
        assertEquals("1999", row(R.id.year_text));
        assertEquals("A spoken sample from the file host.", row(R.id.description_text));
    }

    @Test
    public void streamFiguresShown() throws Exception {
        Host host = new Host();
        try (LocalServer server = new LocalServer()) {
            server.on("/stream/7.html", "text/html",
                    "<html><body>3,1,10,100,5,128,Song &amp; Dance, Live</body></html>");
            Audio138198 screen = host.launch("Audio138198");
            trackInfo(screen, 2);
            awaitInfo(host);
        }
        // The dialog joins its lines with the platform separator, so the expected text uses the
        // same one.
        String nl = System.getProperty("line.separator");
        // The title row is the station name, a blank line, then the decoded song title.
        assertEquals("Sample Radio" + nl + nl + "Song & Dance, Live", row(R.id.title_text));
        // The fields 3,1,10,100,5,128 map to listeners 3, status 1 (online), peak 10, maximum 100,
        // unique 5 and bitrate 128.
        assertEquals(String.join(nl, "The stream is online.", "Listeners: 3 (5 unique)",
                "Peak listeners: 10", "Maximum listeners: 100", "Bitrate: 128 kbps"), row(R.id.shoutcast_text));
        assertNull(row(R.id.artist_text));
        assertEquals("A live stream from the sample radio.", row(R.id.description_text));
    }

    @Test
    public void cancelStopsTheFetchAndNoItemToasts() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        // Background work now waits for runAll, so the cancel lands before the fetch runs.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Host host = new Host();
        tag(host, ONE, METADATA_KEY_ARTIST, "Ann Artist");
        Audio138198 screen = host.launch("Audio138198");
        trackInfo(screen, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The task is kept here because cancelling clears the screen's currentTask.
        TrackBindingTask task = screen.currentTask;
        progress.cancel();
        host.settle();
        // The queued fetch runs only after the cancel, and as a cancelled task it brings up no
        // info dialog.
        background.runAll();
        host.settle();
        assertTrue(((android.os.AsyncTask<?, ?, ?>) task).isCancelled());
        assertNull(screen.currentTask);
        assertFalse(screen.showingTrackInfo);
        assertFalse(progress.isShowing());
        // The latest dialog is still the progress dialog, which shows that no info dialog was
        // created.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // The progress dialog prepared with no pending item gives the error toast instead.
        screen.showDialog(3);
        host.settle();
        // Preparing dialog 3 with no pending item shows this toast and leaves the dialog closed.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The small screen qualifier gives the scroll view room to scroll, so the offset of 7 checked
     * later can hold.
     */
    @Test
    @Config(qualifiers = "w320dp-h180dp")
    public void dialogSurvivesRecreationOnBothScreens() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Host host = new Host();
        tag(host, ONE, METADATA_KEY_ARTIST, "Ann Artist");
        tag(host, WELCOME, METADATA_KEY_ARTIST, "Ann Artist");
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            for (String[] screenAndTitle : new String[][] {{"Audio138198", "Sample One"}, {"Audio138181", "Welcome"}}) {
                ListActivity screen = host.launch(screenAndTitle[0]);
                // Drains the background work queued by the launch before the track info fetch
                // starts.
                background.runAll();
                host.settle();
                trackInfo(screen, 0);
                // Recreated while fetching: the new screen prepares dialog 3 again and fetches anew.
                screen.recreate();
                host.settle();
                // The fetch queued by the recreated screen runs here, and its result goes to the
                // new instance.
                background.runAll();
                awaitInfo(host);
                Dialog info = ShadowDialog.getLatestDialog();
                // The info dialog belongs to the new instance, not to the screen that was
                // recreated.
                assertNotSame(screen, info.getOwnerActivity());
                assertTrue(info.isShowing());
                assertEquals("Ann Artist", row(R.id.artist_text));

                // Scrolls to offset 7 so the next recreation can show that the position is
                // restored.
                info.findViewById(R.id.scrollview).scrollTo(0, 7);
                info.getOwnerActivity().recreate();
                awaitInfo(host);
                Dialog restored = ShadowDialog.getLatestDialog();
                // Recreation builds a new dialog rather than reusing the old one, yet its content
                // and scroll position carry over.
                assertNotSame(info, restored);
                assertTrue(restored.isShowing());
                assertEquals(screenAndTitle[1], row(R.id.title_text));
                assertEquals("Ann Artist", row(R.id.artist_text));
                assertEquals(7, restored.findViewById(R.id.scrollview).getScrollY());
            }
        }
    }
}
