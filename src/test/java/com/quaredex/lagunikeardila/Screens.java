/*
 * Helpers that drive the playlist screens the way a user would, and wait between actions. Options
 * menus are built by calling the screen's own onCreateOptionsMenu on a fresh MenuBuilder. Context
 * menus are opened by a long press on a row, then read back from the latest dialog Robolectric
 * recorded. tapEntry must therefore run before any other dialog appears. The settling variants
 * pair each action with host.settle so that posted work runs before the test checks its results.
 */
package com.quaredex.lagunikeardila;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do on the playlist screens as a person does, and the waiting between. */
final class Screens {

    /** Forgets both managers' current playlists and Playlist's cache, then serves the playlist files. */
    static LocalServer resetAndServe() throws IOException {
        Audio138181_PlaylistManager.setCurrentPlaylist(null);
        Audio138198_PlaylistManager.setCurrentPlaylist(null);
        Playlist.resetCache();
        // The returned server is closeable, and the tests open it in try-with-resources so that it
        // stops when the test ends.
        return new LocalServer().withPlaylistFiles();
    }

    /** Settles until done holds; fails after about twenty seconds. */
    static void await(Host host, BooleanSupplier done) throws Exception {
        // The deadline is wall-clock time. The condition is checked before each settle, so nothing
        // is settled when it already holds.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // The check runs only while done is still false, so a slow final settle can run past
            // the twenty seconds before the failure is reported.
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.settle();
        }
    }

    /** The options menu the screen creates, through its own onCreateOptionsMenu. */
    static MenuBuilder optionsMenu(Activity screen) {
        // A new menu is built on each call, so its items reflect the screen's state at that
        // moment.
        MenuBuilder menu = new MenuBuilder(screen);
        ((SherlockListActivity) screen).onCreateOptionsMenu(menu);
        return menu;
    }

    /** Selects the item of a newly created options menu; true when the screen handled it. */
    static boolean select(Activity screen, int id) {
        // Each selection builds its own menu, and the boolean returned is whatever the screen's
        // handler returns.
        return ((SherlockListActivity) screen).onOptionsItemSelected(optionsMenu(screen).findItem(id));
    }

    /** Picks an item of the options menu that the screen itself creates. */
    static void menu(Host host, Activity screen, int id) throws Exception {
        // The handled flag is dropped; use select when a test needs it.
        select(screen, id);
        host.settle();
    }

    /** Long-presses the row and returns the context menu entries the screen offers for it. */
    static List<MenuItem> contextMenu(ListView list, int row) {
        // getChildAt counts only the visible children, so the row is offset by the first visible
        // position: with the list scrolled to row 3, row 5 is child 2. The row must be on screen.
        assertTrue(list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick());
        // The long press shows the context menu as an AlertDialog whose list adapter holds the
        // MenuItems, so the latest dialog is the one just opened.
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            items.add((MenuItem) entries.getItem(i));
        }
        return items;
    }

    /** Taps the first wanted one of items, the entries of the context menu shown last. */
    static void tapEntry(List<MenuItem> items, Predicate<MenuItem> wanted) {
        for (int i = 0; i < items.size(); i++) {
            if (wanted.test(items.get(i))) {
                // Index i in items matches the dialog list's position because contextMenu copied
                // the adapter in order.
                shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no such entry in " + items);
    }

    /** Long-presses the row and picks the context menu entry with this label, as a user does. */
    static void pick(ListView list, int row, String label) {
        // contentEquals compares the label with any CharSequence title, not only String titles.
        tapEntry(contextMenu(list, row), entry -> label.contentEquals(entry.getTitle()));
    }

    /** Picks the entry, then settles. */
    static void choose(Host host, ListView list, int row, String label) throws Exception {
        pick(list, row, label);
        host.settle();
    }
}
