/*
 * Robolectric tests for the two playlist list screens: Audio138181, whose playlist is expanded
 * from a feed served by LocalServer and saved to a file, and Audio138198. Each test makes a Host,
 * launches screens by name and drives them with clicks, menu selections and lifecycle calls
 * through the small static helpers here. It then lets the host settle and checks list titles,
 * toasts, indicator icons, stored preferences and the saved playlist file. The @Before step clears
 * the playlist manager's current playlist and the Playlist cache. Without it, a playlist loaded by
 * one test would be seen by the next.
 */
package com.quaredex.lagunikeardila;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.internal.view.menu.MenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static com.quaredex.lagunikeardila.OpenScreensTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist screens' own jobs: expand, save and reload, refresh, the modes, the list position. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {
    /**
     * Titles of the withPlaylistFiles feed as first expanded. Tests compare whole lists, so the
     * order of the rows is checked too.
     */
    static final List<String> OPENED = List.of("Welcome", "Track Two", "Episode One", "Episode Two");
    /**
     * Adds one item just before the channel's closing tag, so an expansion that reads FEED3 yields
     * five rows: OPENED followed by "Episode Three".
     */
    static final String FEED3 = LocalServer.FEED.replace("</channel>",
            "<item><title>Episode Three</title><enclosure url=\"/files/ep3.wav\"/></item></channel>");

    @Before
    public void reset() {
        // Both calls are static, so this state outlives a single screen and has to be cleared
        // before each test.
        Audio138181_PlaylistManager.setCurrentPlaylist(null);
        Playlist.resetCache();
    }

    /** The options menu as the window builds it: created, then prepared, by the activity. */
    static Menu menu(Activity screen) {
        // Builds the menu directly. Feature id 0 is the options panel, so these two calls reach
        // the activity's options-menu creation and then its preparation, which is where checked
        // states are set.
        Menu menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(0, menu);
        screen.onPreparePanel(0, null, menu);
        return menu;
    }

    /** Pause, stop and destroy, as leaving the screen does. */
    static void leave(Activity screen) {
        // Same order as leaving a screen. Tests call this before reading what a screen stores on
        // pause.
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
        instrumentation.callActivityOnDestroy(screen);
    }

    static int icon(Activity screen, int id) {
        // Resource id the indicator ImageView's drawable was created from, read through
        // Robolectric's drawable shadow.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static Playlist playlist(Activity screen) {
        // Any screen that is not an Audio138181 is cast to Audio138198, so other activity types
        // throw ClassCastException.
        return screen instanceof Audio138181 ? ((Audio138181) screen).playlist : ((Audio138198) screen).playlist;
    }

    static String stored(Activity screen, String key) {
        // Both screens use this one preferences file, in private mode, and a missing key gives
        // null. This sharing is why the second screen in
        // optionsSubmenusSetTheModesAndCheckTheStoredOne sees the first screen's choice.
        return screen.getSharedPreferences("com.quaredex.lagunikeardila.AudioActivity", 0).getString(key, null);
    }

    /**
     * Trace: the first launch writes the file, then the feed gains Episode Three. A second launch
     * still shows the four saved titles. Once the timestamp is pushed two days back, a third
     * launch expands again and shows five titles.
     */
    @Test
    public void expandSavesTheFileASecondStartLoadsItAndAnOldFileExpandsAgain() throws Exception {
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Host host = new Host();
            Audio138181 first = host.launch("Audio138181");
            File file = first.getFileStreamPath("Audio138181_playlist.json");
            assertTrue(file.exists());
            leave(first);
            host.settle();
            // A new episode appears, but within a day the screen shows the saved file, not the feed.
            server.on("/feed.xml", "application/rss+xml", FEED3);
            Audio138181 second = host.launch("Audio138181");
            assertEquals(OPENED, titles(second.getListView()));
            leave(second);
            host.settle();
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // 2 * 86400000 ms is two days before now, past the one-day window in which the saved
            // file is used instead of the feed.
            saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
            Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
            Audio138181 third = host.launch("Audio138181");
            assertEquals(List.of("Welcome", "Track Two", "Episode One", "Episode Two", "Episode Three"),
                    titles(third.getListView()));
        }
    }

    /**
     * The refresh item's action view is a ProgressBar while an expansion runs and is cleared
     * afterwards, whether the expansion succeeds or fails.
     */
    @Test
    public void refreshShowsTheSpinnerUntilExpandedOrError() throws Exception {
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Host host = new Host();
            Audio138181 screen = host.launch("Audio138181");
            Menu menu = menu(screen);
            server.on("/feed.xml", "application/rss+xml", FEED3);
            assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.refresh)));
            assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
            // After the FEED3 refresh settles, the list has five rows.
            host.settle();
            assertNull(menu.findItem(R.id.refresh).getActionView());
            assertEquals(5, screen.getListView().getCount());

            // A 500 reply makes the next expansion fail. The status becomes ERROR_EXPANDING and
            // the list keeps its previous five rows.
            server.on("/feed.xml", 500, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
            assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.refresh)));
            assertNotNull(menu.findItem(R.id.refresh).getActionView());
            host.settle();
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio138181_PlaylistManager.readStatus(screen));
            assertNull(menu.findItem(R.id.refresh).getActionView());
            assertEquals(5, screen.getListView().getCount());
        }
    }

    /**
     * Runs on both screens, each with a new Host. Two shuffle clicks go SHUFFLE then SEQUENTIAL,
     * and three repeat clicks go ONE_TRACK, ALL_TRACKS, OFF. Both cycles end where they started,
     * so the second screen begins from the same stored modes.
     */
    @Test
    public void boxesCycleTheModesWithToastIconAndStoredPreference() throws Exception {
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            for (String name : new String[] {"Audio138198", "Audio138181"}) {
                Host host = new Host();
                Activity screen = host.launch(name);
                // The screen's playlist is the very object the audio host plays, so mode changes
                // made on the screen reach playback.
                assertSame(playlist(screen), host.audio.getPlaylist());
                for (PlaybackOrder order : new PlaybackOrder[] {PlaybackOrder.SHUFFLE, PlaybackOrder.SEQUENTIAL}) {
                    screen.findViewById(R.id.indicator_shuffle_box).performClick();
                    boolean on = order == PlaybackOrder.SHUFFLE;
                    assertEquals(on ? "Shuffle is on" : "Shuffle is off", ShadowToast.getTextOfLatestToast());
                    assertEquals(on ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off,
                            icon(screen, R.id.indicator_shuffle));
                    assertEquals(order.name(), stored(screen, "PLAYLIST_MODE"));
                    assertEquals(order, playlist(screen).getPlaybackOrder());
                }
                RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
                String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
                int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all,
                        R.drawable.ic_indicator_repeat_off};
                for (int i = 0; i < modes.length; i++) {
                    screen.findViewById(R.id.indicator_repeat_box).performClick();
                    assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                    assertEquals(icons[i], icon(screen, R.id.indicator_repeat));
                    assertEquals(modes[i].name(), stored(screen, "REPEAT_MODE"));
                    assertEquals(modes[i], host.audio.getRepeatMode());
                }
                leave(screen);
            }
        }
    }

    /**
     * Trace: for i = 0, Audio138198 shows the defaults checked (index 1: off/off) and picks
     * on/all. For i = 1, Audio138181 shows those choices checked (index 0) and picks off/off.
     */
    @Test
    public void optionsSubmenusSetTheModesAndCheckTheStoredOne() throws Exception {
        String[] names = {"Audio138198", "Audio138181"};
        int[] shuffleIds = {R.id.shuffle_mode_on, R.id.shuffle_mode_off};
        int[] repeatIds = {R.id.repeat_mode_all, R.id.repeat_mode_off};
        PlaybackOrder[] orders = {PlaybackOrder.SHUFFLE, PlaybackOrder.SEQUENTIAL};
        RepeatMode[] repeats = {RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            for (int i = 0; i < 2; i++) {
                Host host = new Host();
                Activity screen = host.launch(names[i]);
                Menu menu = menu(screen);
                // The stored modes (the defaults, then what the other screen chose) are checked.
                assertTrue(menu.findItem(shuffleIds[1 - i]).isChecked());
                assertTrue(menu.findItem(repeatIds[1 - i]).isChecked());
                int toasts = ShadowToast.shownToastCount();
                screen.onOptionsItemSelected(menu.findItem(shuffleIds[i]));
                screen.onOptionsItemSelected(menu.findItem(repeatIds[i]));
                // Unlike the indicator boxes, a menu choice shows no toast.
                assertEquals(toasts, ShadowToast.shownToastCount());
                assertEquals(orders[i], host.audio.getPlaybackOrder());
                assertEquals(repeats[i], host.audio.getRepeatMode());
                assertEquals(orders[i].name(), stored(screen, "PLAYLIST_MODE"));
                // The menu is rebuilt because checked states are set only when it is prepared.
                menu = menu(screen);
                assertTrue(menu.findItem(shuffleIds[i]).isChecked());
                assertFalse(menu.findItem(shuffleIds[1 - i]).isChecked());
                assertTrue(menu.findItem(repeatIds[i]).isChecked());
                leave(screen);
            }
        }
    }

    /**
     * The qualifier sets the screen height to 350dp. The position is written to the activity's own
     * preferences (listIndex, listTop) on pause and applied on the next launch.
     */
    @Test
    @Config(qualifiers = "h350dp")
    public void listPositionIsSavedOnPauseAndRestoredOnTheNextStart() throws Exception {
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            for (String name : new String[] {"Audio138198", "Audio138181"}) {
                Host host = new Host();
                // A phone user taps: the window is in touch mode, as on the device.
                ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
                ListActivity screen = host.launch(name);
                // Row 1 with its top 10 px above the list's top edge. Both numbers must come back
                // unchanged after a relaunch.
                screen.getListView().setSelectionFromTop(1, -10);
                host.settle();
                leave(screen);
                host.settle();
                // Read from getPreferences, the activity's own file, not the shared AudioActivity
                // file.
                assertEquals(1, screen.getPreferences(0).getInt("listIndex", 0));
                assertEquals(-10, screen.getPreferences(0).getInt("listTop", 0));
                ListView list = ((ListActivity) host.launch(name)).getListView();
                assertEquals(1, list.getFirstVisiblePosition());
                assertEquals(-10, list.getChildAt(0).getTop());
            }
        }
    }

    /**
     * The saved Bundle is handed to setup, as a recreated activity receives it. Status text, list
     * position, the refresh item and the loaded titles must all survive.
     */
    @Test
    @Config(qualifiers = "h350dp")
    public void recreationReadsBackTheSavedState() throws Exception {
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Host host = new Host();
            Audio138181 screen = host.launch("Audio138181");
            screen.setTrackTitle("Welcome");
            screen.getListView().setSelectionFromTop(2, -5);
            host.settle();
            Bundle state = new Bundle();
            ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
            leave(screen);
            // Reuses the first instance's intent so the new instance starts with the same extras.
            Audio138181 again = Robolectric.buildActivity(Audio138181.class, screen.getIntent()).setup(state).get();
            host.settle();
            assertEquals("Welcome", again.statusText);
            assertEquals(2, again.getListView().getFirstVisiblePosition());
            assertNotNull(menu(again).findItem(R.id.refresh));
            assertEquals(OPENED, titles(again.getListView()));
        }
    }
}
