/*
 * Each test runs once per screen name from PlaybackTest.screens. open gives every run a fresh
 * local server, a fresh Host and the launched screen, and records the last row's index. The tests
 * then drive the screen through taps, clicks and menus and check AudioService's state and the
 * shown title together. Every track lasts 10000 ms unless a test registers other media for its
 * URI.
 */
package com.quaredex.lagunikeardila;

import android.content.Intent;
import android.media.MediaPlayer;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import static com.quaredex.lagunikeardila.PlaybackTest.click;
import static com.quaredex.lagunikeardila.PlaybackTest.play;
import static com.quaredex.lagunikeardila.PlaybackTest.tap;
import static com.quaredex.lagunikeardila.PlaybackTest.text;
import static com.quaredex.lagunikeardila.PlaybackTest.title;
import static com.quaredex.lagunikeardila.Screens.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService's rules for the end of a track, the play order, preparing and errors, driven from each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The "{0}" pattern names each run after its screen, so a failure shows which screen it came
     * from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return PlaybackTest.screens();
    }

    private final String name;
    private Host host;
    private SherlockListActivity screen;
    private LocalServer server;
    /**
     * Index of the last row, read after launch: a list of 5 rows gives 4.
     */
    private int last;

    public AudioServiceTest(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        server = Screens.resetAndServe();
        host = new Host();
        screen = host.launch(name);
        last = screen.getListAdapter().getCount() - 1;
    }

    @After
    public void close() {
        // Closing the server ends each run, so the next run's server starts from nothing.
        server.close();
    }

    private int index() {
        // -1 means no track is loaded, as the stop checks show.
        return host.audio.getPlaylist().getCurrentIndex();
    }

    /** The first row whose track is played from its URL. */
    private int remoteRow() {
        // The loop has no upper bound, so every screen's list must hold at least one remote row.
        for (int row = 0; ; row++) {
            if (((AudioItem) screen.getListAdapter().getItem(row)).isRemote()) {
                return row;
            }
        }
    }

    @Test
    public void repeatOffPlaysOnThenStopsAfterTheLastTrack() throws Exception {
        menu(host, screen, R.id.repeat_mode_off);
        tap(host, screen, 0);
        // 10000 equals the track length Host gives every source, so row 0 runs to its end.
        play(10000);
        host.settle();
        assertEquals(1, index());
        assertEquals(PlayerState.Playing, host.audio.getPlayerState());
        assertEquals(title(screen, 1), text(screen, R.id.track_title));

        tap(host, screen, last);
        play(10000);
        host.settle();
        assertEquals(PlayerState.Stopped, host.audio.getPlayerState());
        // Once stopped past the last track the playlist points at no track (-1) and the title is
        // cleared.
        assertEquals(-1, index());
        assertFalse(host.audio.hasCurrentTrack());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void repeatOneTrackPlaysTheTrackAgain() throws Exception {
        menu(host, screen, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        tap(host, screen, last);
        play(10000);
        host.settle();
        // After the track ends the index stays on the last row instead of moving on.
        assertEquals(last, index());
        assertEquals(PlayerState.Playing, host.audio.getPlayerState());
        play(1100);
        // 1100 ms shows as "0:01" because only whole seconds are shown, so playback restarted from
        // zero instead of continuing past the end.
        assertEquals("0:01", text(screen, R.id.time_current));
        // The next button still moves on.
        click(host, screen, R.id.next);
        // Next from the last row wraps to row 0 even in one-track mode.
        assertEquals(0, index());
    }

    @Test
    public void repeatAllTracksWrapsToTheFirst() throws Exception {
        menu(host, screen, R.id.repeat_mode_all);
        tap(host, screen, last);
        play(10000);
        host.settle();
        // With repeat all, the end of the last row wraps to row 0 and keeps playing.
        assertEquals(0, index());
        assertEquals(PlayerState.Playing, host.audio.getPlayerState());
        assertEquals(title(screen, 0), text(screen, R.id.track_title));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceARound() throws Exception {
        menu(host, screen, R.id.shuffle_mode_on);
        assertEquals(PlaybackOrder.SHUFFLE, host.audio.getPlaybackOrder());
        // Starting on row 1 fixes where the shuffled round must close.
        tap(host, screen, 1);
        List<Integer> round = new ArrayList<>();
        for (int i = 0; i <= last; i++) {
            click(host, screen, R.id.next);
            round.add(index());
        }
        // last + 1 clicks on next must give last + 1 distinct indices: with 4 rows, 4 clicks visit
        // 4 different tracks.
        assertEquals(last + 1, new HashSet<>(round).size());
        // The round ends on the starting row 1, so the starting track comes last in its own round.
        assertEquals(1, (int) round.get(last));
        click(host, screen, R.id.prev);
        // Previous steps back along the shuffled order, not along the list order.
        assertEquals((int) round.get(last - 1), index());
    }

    @Test
    public void tappingTheLoadedTrackPlaysOnOrResumesIt() throws Exception {
        tap(host, screen, 0);
        play(3100);
        // Tapping the track already playing keeps its position instead of restarting it.
        tap(host, screen, 0);
        assertTrue(host.audio.getPosition() >= 3000);
        click(host, screen, R.id.pause);
        // Tapping a paused loaded track resumes it from where it paused.
        tap(host, screen, 0);
        assertEquals(PlayerState.Playing, host.audio.getPlayerState());
        assertTrue(host.audio.getPosition() >= 3000);
        assertEquals(0, index());
    }

    @Test
    public void aTrackThatCannotBeOpenedBroadcastsAnError() throws Exception {
        int row = remoteRow();
        String uri = ((AudioItem) screen.getListAdapter().getItem(row)).getUri();
        // Makes opening this one URI throw; the exception's message ends up in the shown text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("no route"));
        tap(host, screen, row);
        // The shown text and the broadcast use "Unable to play <title>: <exception message>".
        String message = "Unable to play " + title(screen, row) + ": no route";
        assertEquals(PlayerState.Stopped, host.audio.getPlayerState());
        assertEquals(message, text(screen, R.id.track_title));
        assertTrue(PlaybackTest.shown(screen, R.id.play));
        Intent error = null;
        // If several error broadcasts were sent, the last one is checked.
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if (AudioService.BROADCAST_ERROR.equals(sent.getAction())) {
                error = sent;
            }
        }
        assertEquals(message, error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        // The broadcast carries the default category, so receivers must list CATEGORY_DEFAULT in
        // their filters to get it.
        assertTrue(error.hasCategory(Intent.CATEGORY_DEFAULT));

        // The other tracks still play.
        tap(host, screen, 0);
        // The failure leaves the player usable for other tracks.
        assertEquals(PlayerState.Playing, host.audio.getPlayerState());
    }

    @Test
    public void anErrorWhilePlayingStopsWithItsMessage() throws Exception {
        int row = remoteRow();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // The player reports an error at 2000 ms into the track; MEDIA_ERROR_UNKNOWN is 1 and
        // MEDIA_ERROR_IO is -1004, the two numbers in the expected message.
        info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                ((AudioItem) screen.getListAdapter().getItem(row)).getUri()), info);
        tap(host, screen, row);
        assertTrue(host.audio.isStreaming());
        // 2100 ms passes the 2000 ms error point.
        play(2100);
        host.settle();
        assertEquals(PlayerState.Stopped, host.audio.getPlayerState());
        assertEquals("Unable to play " + title(screen, row) + ": error 1 (-1004)", text(screen, R.id.track_title));
        // After the error stop the duration is unknown again (-1).
        assertEquals(-1, host.audio.getDuration());
    }

    @Test
    public void pausedWhilePreparingStaysPausedUntilPlay() throws Exception {
        int row = remoteRow();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                ((AudioItem) screen.getListAdapter().getItem(row)).getUri()), new ShadowMediaPlayer.MediaInfo(10000, 1000));
        tap(host, screen, row);
        assertEquals(PlayerState.Preparing, host.audio.getPlayerState());
        assertEquals(title(screen, row), text(screen, R.id.track_title));
        click(host, screen, R.id.pause);
        assertEquals(PlayerState.Paused, host.audio.getPlayerState());
        // The duration stays -1 until preparation finishes.
        assertEquals(-1, host.audio.getDuration());
        // 1500 ms passes the 1000 ms delay: the track is now prepared, with its 10000 ms duration
        // known, but it stays paused at position 0.
        play(1500);
        assertEquals(PlayerState.Paused, host.audio.getPlayerState());
        assertEquals(10000, host.audio.getDuration());
        assertEquals(0, host.audio.getPosition());
        click(host, screen, R.id.play);
        assertEquals(PlayerState.Playing, host.audio.getPlayerState());
        play(1100);
        // Play starts from zero, so 1100 ms in shows "0:01".
        assertEquals("0:01", text(screen, R.id.time_current));
    }
}
