/*
 * Tests MetadataFetchTask against Shoutcast status pages served by a local server, and the
 * lastBadHtml rule on both screens. fetch runs the task and records each listener call in order,
 * polling the main looper until a track arrives. A bad page produces onError with the request URI
 * and a reason code (-1, -2 or -3), followed by the empty track. The second test checks which
 * failures lead to the URI being recorded in lastBadHtml, so that its status page is not requested
 * again. It also checks that the record survives recreation and that AudioPlaybackCallback follows
 * the same rule.
 */
package com.quaredex.lagunikeardila;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.quaredex.lagunikeardila.TrackInfoTest.awaitInfo;
import static com.quaredex.lagunikeardila.TrackInfoTest.row;
import static com.quaredex.lagunikeardila.TrackInfoTest.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Shoutcast status page (7.html) of a live stream, and the lastBadHtml rule. */
@RunWith(RobolectricTestRunner.class)
public class StreamStatusTest {
    /**
     * The status page is served at this URI plus "/7.html"; a trailing slash on the URI also
     * works, as the "/ok/" case shows.
     */
    static final String RADIO = LocalServer.BASE + "/stream";
    /**
     * Seven comma fields, in order: current listeners, status, peak, maximum, unique listeners,
     * bitrate, song title.
     */
    static final String GOOD = "<html><body>3,1,10,100,5,128,Song</body></html>";

    /** Runs a MetadataFetchTask for uri and returns what its listener heard, in order. */
    static List<Object> fetch(String uri) throws Exception {
        List<Object> heard = new ArrayList<>();
        new MetadataFetchTask(new StreamMetadataListener() {
            @Override
            public void onLoadComplete(LoadedTrack track) {
                heard.add(track);
            }

            @Override
            public void onError(String html, int reason) {
                heard.add(html);
                heard.add(reason);
            }
        }).execute(uri);
        // The wait continues while nothing has been heard or the last entry is an Integer, meaning
        // an error arrived but its following track has not yet. It gives up after 3000 tries of 10
        // ms, about thirty seconds.
        for (int i = 0; i < 3000 && (heard.isEmpty() || heard.get(heard.size() - 1) instanceof Integer); i++) {
            Thread.sleep(10);
            // Idling the main looper delivers results that the task posts back to the main thread.
            ShadowLooper.idleMainLooper();
        }
        return heard;
    }

    @Test
    public void badPagesGiveAnErrorThenTheEmptyTrack() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Only six fields, so there is no title; this case gives reason -3.
            server.on("/short/7.html", "text/html", "<html><body>3,1,10,100,5,128</body></html>");
            server.on("/word/7.html", "text/html", "<html><body>3,1,ten,100,5,128,Song</body></html>");
            server.on("/empty/7.html", "text/html", "<html><body> </body></html>");
            server.on("/huge/7.html", "text/html", "1,".repeat(40000));
            // Upper-case tags and a stray meta element still parse. The title keeps its commas
            // because it takes everything after the sixth field, and &amp; is decoded.
            server.on("/ok/7.html", "text/html", "<HTML><meta http-equiv=\"Pragma\"></head><body>"
                    + "3,0,10,100,5,128,A, B &amp; C</body></html>");
            // "/missing" is never served, so it gives -2; every case expects the URI, its code,
            // then the empty track.
            String[][] cases = {{"/short", "-3"}, {"/word", "-1"}, {"/empty", "-1"}, {"/huge", "-1"},
                    {"/missing", "-2"}};
            for (String[] c : cases) {
                String uri = LocalServer.BASE + c[0];
                assertEquals(c[0], Arrays.asList(uri, Integer.valueOf(c[1]), LoadedTrack.empty()), fetch(uri));
            }
            // A string that is not a URL gives -3, the same code as a short page.
            assertEquals(Arrays.asList("no address", -3, LoadedTrack.empty()), fetch("no address"));

            // A good page gives only a track, with no error, so the first entry is the
            // LoadedTrack.
            LoadedTrack track = (LoadedTrack) fetch(LocalServer.BASE + "/ok/").get(0);
            assertEquals(Arrays.asList(3, 0, 10, 100, 5, 128, "A, B & C"), Arrays.asList(track.getCurrentListeners(),
                    track.getStatus(), track.getPeakListeners(), track.getMaxListeners(),
                    track.getUniqueListeners(), track.getBitrate(), track.getSongTitle()));
        }
    }

    @Test
    public void onlyBadPagesAreNotFetchedAgain() throws Exception {
        Host host = new Host();
        Audio138181 other;
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Audio138198 screen = host.launch("Audio138198");
            // A network failure is not recorded: the next request fetches the page.
            trackInfo(screen, 2);
            // Nothing is served at the stream's 7.html yet, so the fetch fails and the dialog
            // hides the Shoutcast row.
            awaitInfo(host);
            assertEquals("Sample Radio", row(R.id.title_text));
            assertNull(row(R.id.shoutcast_text));
            assertNull(screen.lastBadHtml);
            // The page is now served, and because the earlier failure was not recorded, the same
            // URI is requested again.
            server.on("/stream/7.html", "text/html", GOOD);
            trackInfo(screen, 2);
            awaitInfo(host);
            assertTrue(row(R.id.shoutcast_text).startsWith("The stream is online."));

            // A page that is not a status page is recorded, and the URL is not fetched again.
            server.on("/stream/7.html", "text/html", "<html><body>Not here</body></html>");
            trackInfo(screen, 2);
            awaitInfo(host);
            // The recorded value is the stream URI itself, without "/7.html".
            assertEquals(RADIO, screen.lastBadHtml);
            assertNull(row(R.id.shoutcast_text));
            // A good page is back, but the Shoutcast row stays hidden, which shows the page was
            // not requested.
            server.on("/stream/7.html", "text/html", GOOD);
            trackInfo(screen, 2);
            awaitInfo(host);
            assertEquals("Sample Radio", row(R.id.title_text));
            assertNull(row(R.id.shoutcast_text));
            assertEquals("A live stream from the sample radio.", row(R.id.description_text));

            // The record survives recreation (LastBad7Html), with the info dialog.
            screen.recreate();
            host.settle();
            Dialog restored = ShadowDialog.getLatestDialog();
            assertTrue(restored.isShowing());
            // The restored dialog is owned by the new activity instance, which still holds the
            // recorded URI.
            assertEquals(RADIO, ((Audio138198) restored.getOwnerActivity()).lastBadHtml);
            // Launched while the server is still open; its callback is exercised after the server
            // closes.
            other = host.launch("Audio138181");
        }
        // The other screen's callback keeps the same rule.
        AudioPlaybackCallback callback = new AudioPlaybackCallback(other, null);
        // -1 records the URI, -2 leaves the record unchanged, and -3 replaces it.
        callback.onError(RADIO + "/a", -1);
        callback.onError(RADIO + "/b", -2);
        assertEquals(RADIO + "/a", other.lastBadHtml);
        callback.onError(RADIO + "/c", -3);
        assertEquals(RADIO + "/c", other.lastBadHtml);
    }
}
