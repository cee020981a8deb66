/*
 * Runs the same playback scenarios on both playlist screens, one parameter each, by clicking,
 * tapping and dragging the real views and then reading the host's player and the screen's labels.
 * The @Before step resets state and starts the server through Screens before launching the screen
 * by name, and @After closes that server, so each case gets a fresh host and a free port. The tap,
 * click and drag helpers settle the host after each input so that asserts see the result. play
 * instead moves the main looper's clock ahead, which is how playing time passes. The expected
 * times assume 10 s tracks, which the first test checks through the seek bar's max of 10000.
 */
package com.quaredex.lagunikeardila;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import static com.quaredex.lagunikeardila.Screens.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music controls on each playlist screen, used as a person uses them, with the host's AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name is both the test's label and the activity that open launches.
        return Arrays.asList(new Object[][] {{"Audio138181"}, {"Audio138198"}});
    }

    private final String name;
    Host host;
    SherlockListActivity screen;
    private LocalServer server;

    public PlaybackTest(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        server = Screens.resetAndServe();
        host = new Host();
        screen = host.launch(name);
    }

    @After
    public void close() {
        server.close();
    }

    static String text(SherlockListActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(SherlockListActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String title(SherlockListActivity screen, int row) {
        return ((AudioItem) screen.getListAdapter().getItem(row)).getTitle();
    }

    static void tap(Host host, SherlockListActivity screen, int row) throws Exception {
        shadowOf(screen.getListView()).performItemClick(row);
        host.settle();
    }

    static void click(Host host, SherlockListActivity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** Lets the main looper's clock run on: the player plays, the progress and blink tasks run. */
    static void play(long ms) {
        // Moves the main looper's clock ahead by ms and runs every task due up to then.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Drags the seek bar's thumb with the finger, from near its start to fraction of its track. */
    static void drag(Host host, SherlockListActivity screen, float fraction) throws Exception {
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        float left = bar.getPaddingLeft();
        // Track width inside the padding, so fraction 0 is the track's start and 1 its end; with
        // max 10000, fraction 0.45 lands near 4500.
        float width = bar.getWidth() - left - bar.getPaddingRight();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Pressing down at 10% of the track first makes the move to the fraction a real drag; the
        // down, move and up events are 50 ms apart.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left + width * 0.1f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, left + width * fraction, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, left + width * fraction, y, 0));
        host.settle();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        tap(host, screen, 1);
        assertEquals(PlayerState.Playing, host.audio.getPlayerState());
        assertEquals(title(screen, 1), host.audio.getCurrentItem().getTitle());
        assertEquals(title(screen, 1), text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // The max is the duration in milliseconds, 10000 for the 0:10 shown as the total.
        assertEquals(10000, bar.getMax());
        assertEquals("0:10", text(screen, R.id.time_total));
        // 3100 ms rather than 3000 leaves a margin so that the label has surely reached 0:03.
        play(3100);
        assertEquals("0:03", text(screen, R.id.time_current));
        assertTrue(bar.getProgress() >= 3000);
    }

    @Test
    public void pauseMakesTheTimeBlinkAndPlayResumes() throws Exception {
        tap(host, screen, 0);
        play(2100);
        click(host, screen, R.id.pause);
        assertEquals(PlayerState.Paused, host.audio.getPlayerState());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        int position = host.audio.getPosition();
        // Samples the time label four times, 500 ms apart, while paused.
        boolean[] visible = new boolean[4];
        for (int i = 0; i < visible.length; i++) {
            visible[i] = shown(screen, R.id.time_current);
            play(500);
        }
        // Right after the pause the label is already hidden, then it turns on and off every 500
        // ms.
        assertTrue(Arrays.equals(new boolean[] {false, true, false, true}, visible));
        // Blinking must not move the paused position.
        assertEquals(position, host.audio.getPosition());
        assertEquals("0:02", text(screen, R.id.time_current));

        click(host, screen, R.id.play);
        assertEquals(PlayerState.Playing, host.audio.getPlayerState());
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        // After resuming, the label must be visible again and count on from 0:02 to 0:03.
        play(1100);
        assertTrue(shown(screen, R.id.time_current));
        assertEquals("0:03", text(screen, R.id.time_current));
    }

    @Test
    public void stopInTheOptionsMenuStopsAndClearsTheControls() throws Exception {
        tap(host, screen, 0);
        play(2100);
        menu(host, screen, R.id.stop);
        assertEquals(PlayerState.Stopped, host.audio.getPlayerState());
        // -1 is the player's position once stopped.
        assertEquals(-1, host.audio.getPosition());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() throws Exception {
        // Index of the last row: previous from row 0 wraps to it, and next from it wraps back to
        // row 0.
        int last = screen.getListAdapter().getCount() - 1;
        tap(host, screen, 0);
        click(host, screen, R.id.next);
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertEquals(PlayerState.Playing, host.audio.getPlayerState());
        assertEquals(title(screen, 1), text(screen, R.id.track_title));
        // The first previous goes back to row 0, and the second wraps to the last row.
        click(host, screen, R.id.prev);
        click(host, screen, R.id.prev);
        assertEquals(last, host.audio.getPlaylist().getCurrentIndex());
        assertEquals(title(screen, last), text(screen, R.id.track_title));
        click(host, screen, R.id.next);
        assertEquals(title(screen, 0), host.audio.getCurrentItem().getTitle());
        assertEquals(PlayerState.Playing, host.audio.getPlayerState());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tap(host, screen, 0);
        drag(host, screen, 0.45f);
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        // 0.45 of 10000 is 4500; the window from 4000 to 5000 allows for where the thumb actually
        // lands.
        assertTrue("progress " + progress, progress > 4000 && progress < 5000);
        // The player's position must follow the bar to within 100 ms.
        assertTrue(Math.abs(host.audio.getPosition() - progress) < 100);
        assertEquals("0:04", text(screen, R.id.time_current));
        // One more second turns 0:04 into 0:05, showing playback went on from the new place.
        play(1000);
        assertEquals("0:05", text(screen, R.id.time_current));
    }

    @Test
    public void aScreenOpenedLaterShowsThePausedTrack() throws Exception {
        tap(host, screen, 1);
        play(3100);
        click(host, screen, R.id.pause);
        // A second screen on the same host must take its state from the running player, since
        // nothing was tapped on it.
        SherlockListActivity again = host.launch(name);
        assertEquals(title(again, 1), text(again, R.id.track_title));
        assertTrue(shown(again, R.id.play) && !shown(again, R.id.pause));
        assertTrue(again.findViewById(R.id.seekbar).isEnabled());
        assertEquals("0:03", text(again, R.id.time_current));
        assertEquals("0:10", text(again, R.id.time_total));
        // Two samples 500 ms apart must differ, so the new screen blinks too, whichever phase it
        // starts in.
        boolean before = shown(again, R.id.time_current);
        play(500);
        assertTrue(before != shown(again, R.id.time_current));
        click(host, again, R.id.play);
        assertEquals(PlayerState.Playing, host.audio.getPlayerState());
        assertEquals(title(again, 1), host.audio.getCurrentItem().getTitle());
    }
}
