/*
 * Checks that each playlist screen, launched by its manifest name through Host, fills its list
 * with the right track titles in order. The expandable screen needs LocalServer running so that
 * its feed's two episodes join its two tracks.
 */
package com.quaredex.lagunikeardila;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Opens each playlist screen through the manifest, as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class OpenScreensTest {

    /**
     * Reads each row's item from the adapter; every item must be an AudioItem or the cast throws.
     */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((AudioItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void builtScreenListsItsTracks() throws Exception {
        Audio138198 screen = new Host().launch("Audio138198");
        assertEquals(List.of("Sample One", "Sample Two", "Sample Radio"), titles(screen.getListView()));
        // The current-time label reads 0:00 before anything has played.
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void expandableScreenListsTracksAndFeedEpisodes() throws Exception {
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Audio138181 screen = new Host().launch("Audio138181");
            assertEquals(List.of("Welcome", "Track Two", "Episode One", "Episode Two"),
                    titles(screen.getListView()));
        }
    }
}
