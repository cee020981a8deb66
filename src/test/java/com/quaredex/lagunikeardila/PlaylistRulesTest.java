/*
 * Tests the rules below the screens directly: Audio138181_PlaylistManager's worker actions with
 * their broadcasts and statuses, the JSON round trip through PlaylistStorage, how PlaylistExpander
 * handles feeds, and Playlist's next and previous rules. The @Before step clears the manager's
 * static current playlist, which all tests share, and builds a fresh manager service. run calls
 * onHandleIntent on the test thread and returns the last broadcast the application recorded, so
 * each check expects the action to send its broadcast before returning. sample builds playlists of
 * count tracks that cycle through every StreamType.
 */
package com.quaredex.lagunikeardila;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the playlist screens: the manager's age check and statuses, the file, the feed, the order. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Action names add "action." after this prefix and broadcast names add "broadcast."; extras
     * use EXTRA instead.
     */
    static final String PREFIX = "com.quaredex.lagunikeardila.Audio138181.PlaylistManager.";
    static final String EXTRA = "com.quaredex.lagunikeardila.PlaylistManager.extra.";
    /**
     * One day in milliseconds, the max age that most loads pass.
     */
    static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio138181_PlaylistManager manager;

    @Before
    public void reset() {
        // Clearing the static playlist keeps one test's playlist from making another test's SAVE
        // succeed or its comparison pass.
        Audio138181_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio138181_PlaylistManager.class).create().get();
    }

    static Playlist sample(int count) {
        List<AudioItem> tracks = new ArrayList<>();
        StreamType[] types = StreamType.values();
        for (int i = 0; i < count; i++) {
            // i % types.length wraps around the enum, so any count gets valid types.
            tracks.add(new AudioItem("t" + i + ".wav", "Title " + i, "About " + i, types[i % types.length],
                    "Artist", "Album", "Genre"));
        }
        // 1234L is the playlist's own timestamp, which the round trip test expects back.
        return new Playlist("Audio138181", "List", "Desc", "Cat", 1234L, "folder", "Audio138181", tracks);
    }

    /** Runs one manager action on the worker's method and returns the broadcast it sent. */
    private Intent run(String action, String filename, long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        if (filename != null) {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        manager.onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The application keeps every broadcast sent during the test, so the newest one belongs to
        // this action.
        return sent.get(sent.size() - 1);
    }

    private void stamp(String filename, long savedAt) throws Exception {
        // Rewrites only the timestamp field and keeps the rest of the saved JSON, so the file can
        // be aged or dated ahead without waiting.
        File file = app.getFileStreamPath(filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("timestamp", savedAt).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void assertBroadcast(String action, PlaylistStatus status, Intent broadcast) {
        assertEquals(PREFIX + "broadcast." + action, broadcast.getAction());
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void managerLoadsOnlyAFileYoungerThanTheMaxAge() throws Exception {
        Playlist saved = sample(3);
        new PlaylistStorage(saved).save(app, "p.json");
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", run("LOAD", "p.json", DAY).getAction());
        assertEquals(PlaylistStatus.FRESH, Audio138181_PlaylistManager.readStatus(app));
        assertTrue(saved.isSamePlaylist(Audio138181_PlaylistManager.getCurrentPlaylist()));

        // One day and one minute old is past the max age of one day, so the load reports STALE.
        stamp("p.json", System.currentTimeMillis() - DAY - 60000);
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, run("LOAD", "p.json", DAY));
        // A max age of 0 loads the same old file, so 0 turns the age check off.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", run("LOAD", "p.json", 0).getAction());
        // A timestamp one minute in the future is STALE too, so the check rejects future
        // timestamps as well as old ones.
        stamp("p.json", System.currentTimeMillis() + 60000);
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, run("LOAD", "p.json", DAY));

        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, run("LOAD", "none.json", DAY));
        // Truncated JSON gives ERROR_LOADING, which the test tells apart from the NOT_FOUND of a
        // missing file.
        Files.write(app.getFileStreamPath("bad.json").toPath(), "{\"timestamp\":1".getBytes(StandardCharsets.UTF_8));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, run("LOAD", "bad.json", DAY));
    }

    @Test
    public void errorAndCancelPathsReportTheStatusesTheManagerNames() throws Exception {
        // LOAD with no FILENAME extra fails with ERROR_LOADING.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, run("LOAD", null, DAY));
        // With no current playlist, both EXPAND and SAVE report errors; SAVE succeeds only after a
        // playlist is set below.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, run("EXPAND", "p.json", DAY));
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING, run("SAVE", "p.json", DAY));
        Audio138181_PlaylistManager.setCurrentPlaylist(sample(2));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run("SAVE", "p.json", DAY).getAction());

        // CANCEL is sent through onStartCommand rather than the worker method, and the LOAD and
        // EXPAND run afterwards report cancelled statuses.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, run("LOAD", "p.json", DAY));
        int sent = shadowOf(app).getBroadcastIntents().size();
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, run("EXPAND", "p.json", DAY));
        // Reported once, and the status stays cancelled rather than ending in ERROR_EXPANDING.
        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio138181_PlaylistManager.readStatus(app));
    }

    @Test
    public void fileRoundTripKeepsThePlaylistAndItsModes() throws Exception {
        Playlist playlist = sample(4);
        playlist.setPlaybackOrder(PlaybackOrder.SHUFFLE);
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        PlaylistStorage out = new PlaylistStorage(playlist);
        out.save(app, "round.json");
        PlaylistStorage in = new PlaylistStorage();
        in.load(app, "round.json");
        Playlist back = in.getPlaylist(app);
        // The storages' own timestamps must match; this is apart from the playlist's timestamp of
        // 1234 checked below.
        assertEquals(out.timestamp, in.timestamp);
        assertEquals(List.of("Audio138181", "List", "Desc", "Cat", "folder", "Audio138181"), List.of(back.getId(),
                back.getTitle(), back.getDescription(), back.getCategory(), back.getFolder(), back.getActivityName()));
        assertEquals(1234L, back.getTimestamp());
        // Compared as lists, so the order of the tracks and each track must survive the round
        // trip.
        assertEquals(playlist.getTracks(), back.getTracks());
        assertEquals(PlaybackOrder.SHUFFLE, back.getPlaybackOrder());
        assertEquals(RepeatMode.ALL_TRACKS, back.getRepeatMode());

        // No title and no folder: the app's label comes back as the title, the folder stays null.
        new PlaylistStorage(new Playlist("x", null, null, null, 0L, null, "x", playlist.getTracks())).save(app, "bare.json");
        in = new PlaylistStorage();
        in.load(app, "bare.json");
        assertEquals("Laguni Keardila", in.getPlaylist(app).getTitle());
        assertNull(in.getPlaylist(app).getFolder());
    }

    @Test
    public void feedEpisodesBecomeFileTracksAndBadFeedsFailTheExpansion() throws Exception {
        // The feed mixes cases: a relative enclosure URL, an HTML description, an item without an
        // enclosure, and an item with its own author and no type.
        String feed = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Show</title><itunes:author>Host</itunes:author><image><title>Logo</title></image>"
                + "<item><title>One</title><description>&lt;p&gt;Hello &lt;b&gt;there&lt;/b&gt;&lt;/p&gt;</description>"
                + "<enclosure url=\"/files/one.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Two</title><itunes:author>Guest</itunes:author>"
                + "<enclosure url=\"" + LocalServer.BASE + "/files/two.mp3\"/></item></channel></rss>";
        try (LocalServer server = new LocalServer().on("/feed.xml", "application/rss+xml", feed)
                .on("/page.xml", "text/html", "<html><body>no feed</body></html>")
                .on("/empty.xml", "application/rss+xml", "<rss><channel><title>Quiet</title></channel></rss>")) {
            Playlist expanded = expand("/feed.xml", "podcast ");
            List<AudioItem> tracks = expanded.getTracks();
            // Three tracks: the existing asset, then the two items with enclosures; the arrays'
            // duplicate a.wav and the item without audio add nothing.
            assertEquals(3, tracks.size());
            assertEquals(StreamType.ASSET, tracks.get(0).getType());
            AudioItem one = tracks.get(1);
            // The relative URL is resolved against the server, the description loses its markup,
            // the artist comes from the channel's author and the album from the channel title.
            assertEquals(List.of(LocalServer.BASE + "/files/one.mp3", "One", "Hello there", "Host", "Show"),
                    List.of(one.getUri(), one.getTitle(), one.getDescription(), one.getArtist(), one.getAlbum()));
            assertEquals(StreamType.FILE, one.getType());
            // An item's own author wins over the channel's.
            assertEquals("Guest", tracks.get(2).getArtist());

            // A feed with no items still builds, keeping only the existing track; "podcast " with
            // a trailing space and "PODCAST" are both accepted as the type.
            assertEquals(1, expand("/empty.xml", "PODCAST").getCount());
            // An HTML page, a 404 and a type other than podcast all make build return null.
            assertNull(expand("/page.xml", "PODCAST"));
            assertNull(expand("/missing.xml", "PODCAST"));
            assertNull(expand("/feed.xml", "VIDEO"));
        }
    }

    /** The existing asset track, then the arrays' duplicate of it and the entry at path of the given type. */
    private static Playlist expand(String path, String type) {
        List<AudioItem> existing = List.of(new AudioItem("a.wav", "A", "", StreamType.ASSET, "", "", ""));
        // The first entry repeats the existing a.wav as an asset, and the second is the feed at
        // path; the third array is passed as null.
        return new PlaylistExpander("Audio138181", "List").setTracks(existing)
                .addTracks(new String[] {"a.wav", LocalServer.BASE + path}, new String[] {"A", "Feed"}, null,
                        new String[] {"asset", type}).build();
    }

    @Test
    public void nextAndPreviousFollowTheShuffledOrderAndTheRepeatModeAtTheEnds() {
        Playlist playlist = sample(6);
        playlist.setCurrentIndex(2);
        playlist.setPlaybackOrder(PlaybackOrder.SHUFFLE);
        // The shuffle starts from index 2, and the five moves that follow must visit the other
        // five tracks.
        playlist.shuffle();
        List<Integer> order = new ArrayList<>(List.of(2));
        for (int i = 1; i < 6; i++) {
            playlist.moveToNext(PlaylistAdvanceSource.MANUAL);
            order.add(playlist.getCurrentIndex());
        }
        // Six distinct indices mean the shuffled pass visits every track once, with no repeats.
        assertEquals(6, new HashSet<>(order).size());
        playlist.moveToPrevious();
        // Previous goes back along the shuffled order to order[4], the track played before the
        // current one.
        assertEquals(order.get(4), Integer.valueOf(playlist.getCurrentIndex()));

        playlist.setPlaybackOrder(PlaybackOrder.SEQUENTIAL);
        RepeatMode[] modes = {RepeatMode.OFF, RepeatMode.ALL_TRACKS, RepeatMode.ONE_TRACK};
        // From index 5, the last of six tracks, an automatic advance stops at -1 with repeat off,
        // wraps to 0 with all tracks, and stays at 5 with one track.
        int[] afterTheLastTrackEnds = {-1, 0, 5};
        for (int i = 0; i < modes.length; i++) {
            playlist.setRepeatMode(modes[i]);
            playlist.setCurrentIndex(5);
            playlist.moveToNext(PlaylistAdvanceSource.AUTOMATIC);
            assertEquals(modes[i].name(), afterTheLastTrackEnds[i], playlist.getCurrentIndex());
            // The buttons always move on and wrap, whatever the mode.
            playlist.setCurrentIndex(5);
            playlist.moveToNext(PlaylistAdvanceSource.MANUAL);
            assertEquals(0, playlist.getCurrentIndex());
            playlist.moveToPrevious();
            assertEquals(5, playlist.getCurrentIndex());
        }
        // An empty playlist built with a null track list stays at -1 when moved to the next track.
        Playlist empty = new Playlist("e", "", "", "", 0L, null, "e", null);
        empty.moveToNext(PlaylistAdvanceSource.MANUAL);
        assertEquals(-1, empty.getCurrentIndex());
    }
}
