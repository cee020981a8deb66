/*
 * Tests for the per-row context actions and the options items on both screens. The row actions are
 * group 1 ringtone, 2 notification sound, 3 alarm sound and 4 share; the options items are share,
 * go to current track and about. contextMenu waits for a row and long-presses it, and pick taps
 * the entry of one group. ringtoneReply waits for the broadcast SetRingtoneService sends when it
 * succeeds or fails, and sharedText takes the next started SEND intent. savePlaylist writes a
 * fresh playlist file, which lets Audio138181 open without a feed; tests that need feed or file
 * URLs start LocalServer.
 */
package com.quaredex.lagunikeardila;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;
import java.util.function.Predicate;

import static com.quaredex.lagunikeardila.Screens.await;
import static com.quaredex.lagunikeardila.Screens.optionsMenu;
import static com.quaredex.lagunikeardila.Screens.select;
import static com.quaredex.lagunikeardila.Screens.tapEntry;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Set as ringtone / notification / alarm sound, share, go to current track and about, on both screens. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareAboutTest {

    /** Long-presses the row and returns the context menu entries the screen offers for it. */
    static List<MenuItem> contextMenu(Host host, ListView list, int row) throws Exception {
        // Host.settle does not wait for a manager's worker thread, so a slow expansion is waited for (bounded).
        await(host, () -> list.getChildAt(row) != null);
        // The context menu is shown as a dialog. assertSharedRefusals dismisses it when it does
        // not tap an entry.
        List<MenuItem> items = Screens.contextMenu(list, row);
        host.settle();
        return items;
    }

    /** Long-presses the row and taps its context entry of the group, as a user does. */
    static void pick(Host host, ListView list, int row, int group) throws Exception {
        // Taps the first entry whose group id matches, then settles so the action's work runs.
        tapEntry(contextMenu(host, list, row), entry -> entry.getGroupId() == group);
        host.settle();
    }

    /** Waits (bounded) for SetRingtoneService's RINGTONE_SET or ERROR broadcast. */
    static Intent ringtoneReply(Host host) throws Exception {
        // Either action ends the wait, so a failure is returned instead of timing out.
        Predicate<Intent> reply = sent -> SetRingtoneService.ACTION_RINGTONE_SET.equals(sent.getAction())
                || SetRingtoneService.ACTION_ERROR.equals(sent.getAction());
        await(host, () -> shadowOf(host.app).getBroadcastIntents().stream().anyMatch(reply));
        // The first matching broadcast is returned, so each test starts at most one install per
        // Host.
        return shadowOf(host.app).getBroadcastIntents().stream().filter(reply).findFirst().get();
    }

    static byte[] asset(Context context, String path) throws Exception {
        try (InputStream in = context.getAssets().open(path)) {
            // Reads the whole asset so it can be compared byte for byte with the installed sound.
            return in.readAllBytes();
        }
    }

    static String sharedText(Host host) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next share
        // in order.
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void soundBecomesTheDefaultForItsType() throws Exception {
        // Storage must be mounted, or the action is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host host = new Host();
        Audio138198 screen = host.launch("Audio138198");
        // Row 1 of Audio138198 is "Sample Two", and group 3 installs it as the alarm sound.
        pick(host, screen.getListView(), 1, 3);
        Intent reply = ringtoneReply(host);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, reply.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, reply.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        Uri sound = Uri.parse(reply.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // Only the chosen type's default changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        // The MediaStore row must carry the title, IS_ALARM 1, IS_RINGTONE 0 and a relative path
        // under the alarms directory.
        try (Cursor row = host.app.getContentResolver().query(sound, new String[] {
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_ALARM,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Sample Two", row.getString(0));
            assertEquals(1, row.getInt(1));
            assertEquals(0, row.getInt(2));
            assertTrue(row.getString(3).startsWith(Environment.DIRECTORY_ALARMS));
        }
        // The installed content must equal the bundled asset.
        try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(asset(host.app, "Audio138198/playlist_599770_495624_138198/sample_two.wav"),
                    in.readAllBytes());
        }
    }

    @Test
    public void ringtoneFromTheExpandablePlaylist() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Host host = new Host();
            Audio138181 screen = host.launch("Audio138181");
            // Group 1 on row 0 sets the first expanded track as the ringtone, which becomes the
            // default TYPE_RINGTONE URI.
            pick(host, screen.getListView(), 0, 1);
            Intent reply = ringtoneReply(host);
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, reply.getAction());
            assertEquals(Uri.parse(reply.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI)),
                    RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        }
    }

    /** The refusals both screens share: no storage, a ringtone without telephony, an entry whose row is gone. */
    static void assertSharedRefusals(Host host, Activity screen) throws Exception {
        // Both screens are ListActivity subclasses, which is what this cast relies on.
        ListView list = ((android.app.ListActivity) screen).getListView();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(host, list, 0, 1);
        assertEquals("Unable to set the ringtone: no external storage is mounted.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The ringtone entry is offered only with telephony; one chosen before telephony is gone is refused.
        List<MenuItem> offered = contextMenu(host, list, 0);
        // Closes the menu without picking, keeping entries collected while telephony was present.
        ShadowDialog.getLatestDialog().dismiss();
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone type, the menu leaves out group 1, and the entry kept from before is
        // refused with a toast.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(contextMenu(host, list, 0).stream().noneMatch(entry -> entry.getGroupId() == 1));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(screen.onContextItemSelected(offered.stream().filter(entry -> entry.getGroupId() == 1).findFirst().get()));
        assertEquals("A ringtone cannot be set on a Wi-Fi only device.", ShadowToast.getTextOfLatestToast());
        // Restores telephony for the steps that follow.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

        // An item id equal to the row count is one past the last row, so no track exists for this
        // notification entry.
        RoboMenuItem missing = new RoboMenuItem(list.getCount());
        missing.setGroupId(2);
        assertTrue(screen.onContextItemSelected(missing));
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
    }

    static void assertNothingInstalled(Host host) throws Exception {
        host.settle();
        // No broadcast with the service's action prefix means no refused action reached
        // SetRingtoneService.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .noneMatch(sent -> sent.getAction().startsWith("com.quaredex.lagunikeardila.SetRingtoneService.")));
    }

    @Test
    public void builtScreenRefusalsToast() throws Exception {
        Host host = new Host();
        Audio138198 screen = host.launch("Audio138198");
        assertSharedRefusals(host, screen);
        // Row 2 of Audio138198 is a live stream, which cannot become a notification sound.
        pick(host, screen.getListView(), 2, 2);
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        assertNothingInstalled(host);
    }

    @Test
    public void expandableScreenRefusalsToast() throws Exception {
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Host host = new Host();
            assertSharedRefusals(host, host.launch("Audio138181"));
            // An entry chosen while the playlist is still loading.
            Audio138181 loading = Robolectric.buildActivity(Audio138181.class).setup().get();
            RoboMenuItem first = new RoboMenuItem(0);
            first.setGroupId(3);
            assertTrue(loading.onContextItemSelected(first));
            assertEquals("The playlist is not available.", ShadowToast.getTextOfLatestToast());
            assertNothingInstalled(host);
        }
    }

    @Test
    public void rowShareSendsItsListeningToText() throws Exception {
        Host host = new Host();
        Audio138198 screen = host.launch("Audio138198");
        // On Audio138198 the row share names only the title. On Audio138181 it also carries the
        // track's URL from the feed.
        pick(host, screen.getListView(), 1, 4);
        assertEquals("Listening to Sample Two", sharedText(host));
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Audio138181 expandable = host.launch("Audio138181");
            pick(host, expandable.getListView(), 1, 4);
            assertEquals("Listening to Track Two " + LocalServer.BASE + "/files/track2.wav", sharedText(host));
        }
    }

    /** Saves Audio138181's playlist file as the manager writes it, fresh, with these tracks (JSON objects). */
    static void savePlaylist(Context context, String... tracks) throws Exception {
        // The current timestamp makes the file fresh, so the screen loads these tracks instead of
        // expanding a feed.
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"id\":\"Audio138181\","
                + "\"folder\":\"Audio138181/playlist_599770_495624_138181\",\"tracks\":["
                + String.join(",", tracks) + "]}}";
        // Private file under the name Audio138181 reads its saved playlist from.
        try (java.io.OutputStream out = context.openFileOutput("Audio138181_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    @Test
    public void shareTextNamesTheTagsInBrackets() throws Exception {
        Host host = new Host();
        // Three cases. A FILE track with artist and genre shares "(Ann, Pop)" and its URL. An
        // ASSET track with album and genre shares "(Live, Jazz)" and no URL. An ASSET with an
        // empty title shares its uri and no brackets, although it has an artist.
        savePlaylist(host.app,
                "{\"uri\":\"" + LocalServer.BASE + "/files/song.wav\",\"title\":\"Song\",\"type\":\"FILE\","
                        + "\"artist\":\"Ann\",\"genre\":\"Pop\"}",
                "{\"uri\":\"welcome.wav\",\"title\":\"Intro\",\"type\":\"ASSET\",\"album\":\"Live\",\"genre\":\"Jazz\"}",
                "{\"uri\":\"welcome.wav\",\"title\":\"\",\"type\":\"ASSET\",\"artist\":\"Ann\"}");
        Audio138181 screen = host.launch("Audio138181");
        ListView list = screen.getListView();
        pick(host, list, 0, 4);
        assertEquals("Listening to Song (Ann, Pop) " + LocalServer.BASE + "/files/song.wav", sharedText(host));
        pick(host, list, 1, 4);
        assertEquals("Listening to Intro (Live, Jazz)", sharedText(host));
        pick(host, list, 2, 4);
        assertEquals("Listening to welcome.wav", sharedText(host));
    }

    @Test
    public void failedCopySendsErrorAndSetsNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No playlist files are served, so gone.wav answers 404.
        try (LocalServer server = new LocalServer()) {
            Host host = new Host();
            savePlaylist(host.app, "{\"uri\":\"" + LocalServer.BASE + "/files/gone.wav\",\"title\":\"Gone\",\"type\":\"FILE\"}");
            Audio138181 screen = host.launch("Audio138181");
            // Group 2 asks for a notification sound, so a failure must leave that default unset.
            pick(host, screen.getListView(), 0, 2);
            Intent reply = ringtoneReply(host);
            assertEquals(SetRingtoneService.ACTION_ERROR, reply.getAction());
            // The error extra carries the HTTP status and the URL that failed.
            assertEquals("HTTP 404 for " + LocalServer.BASE + "/files/gone.wav",
                    reply.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
            try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, null)) {
                // No MediaStore row is inserted, and the partial download in the cache directory
                // is removed.
                assertEquals(0, rows.getCount());
            }
            assertFalse(new java.io.File(host.app.getCacheDir(), "gone.wav.part").exists());
        }
    }

    @Test
    public void shareMenuItemSendsTheNowPlayingText() throws Exception {
        Host host = new Host();
        Audio138198 screen = host.launch("Audio138198");
        // With nothing played, the share text names the app. After row 0 is clicked, it names that
        // track.
        assertTrue(select(screen, R.id.share));
        assertEquals("Listening to Laguni Keardila", sharedText(host));
        shadowOf(screen.getListView()).performItemClick(0);
        host.settle();
        assertTrue(select(screen, R.id.share));
        assertEquals("Listening to Sample One", sharedText(host));
    }

    @Test
    public void shareProviderSendsTheTextToTheChosenApp() throws Exception {
        // Another installed app that takes shared text, for the provider's chooser to list.
        Host host = new Host();
        // Registers an activity that accepts text/plain SEND, so the provider's chooser lists it
        // as its first item.
        ComponentName app = new ComponentName("org.example.messages", "org.example.messages.Send");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(app, send);
        try (LocalServer server = new LocalServer().withPlaylistFiles()) {
            Audio138181 screen = host.launch("Audio138181");
            shadowOf(screen.getListView()).performItemClick(1);
            host.settle();
            MenuBuilder menu = optionsMenu(screen);
            ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
            // The provider fills this submenu with its choices. Invoking the first one starts the
            // registered activity with the share text.
            SubMenu chooser = menu.addSubMenu("share");
            provider.onPrepareSubMenu(chooser);
            assertTrue(((MenuItemImpl) chooser.getItem(0)).invoke());
            Intent sent = shadowOf(host.app).getNextStartedActivity();
            assertEquals(app, sent.getComponent());
            assertEquals("Listening to Track Two " + LocalServer.BASE + "/files/track2.wav",
                    sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /**
     * A one-track playlist using a bundled asset, so Audio138181 can open without a server.
     */
    static final String WELCOME = "{\"uri\":\"welcome.wav\",\"title\":\"Welcome\",\"type\":\"ASSET\"}";

    @Test
    public void goToCurrentTrackToastsAsWritten() throws Exception {
        Host host = new Host();
        Audio138198 screen = host.launch("Audio138198");
        // With nothing playing, both screens show the same toast. The toasts are reset before the
        // second check so it cannot match the first toast.
        assertTrue(select(screen, R.id.goto_current_track));
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        savePlaylist(host.app, WELCOME);
        Audio138181 expandable = host.launch("Audio138181");
        ShadowToast.reset();
        assertTrue(select(expandable, R.id.goto_current_track));
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutDialogShowsTheAppLines() throws Exception {
        Host host = new Host();
        savePlaylist(host.app, WELCOME);
        // The dialog is checked on both screens and dismissed each time, so the next
        // getLatestDialog returns the new one.
        for (String name : new String[] {"Audio138181", "Audio138198"}) {
            Activity screen = host.launch(name);
            assertTrue(select(screen, R.id.about));
            host.settle();
            Dialog about = ShadowDialog.getLatestDialog();
            assertTrue(about.isShowing());
            assertEquals("About Laguni Keardila", shadowOf((AlertDialog) about).getTitle().toString());
            TextView version = about.findViewById(R.id.app_version);
            assertEquals("Version 4.6.2", version.getText().toString());
            assertEquals("Developed by Example Developer",
                    ((TextView) about.findViewById(R.id.app_developer)).getText().toString());
            assertEquals("Build 4.6.2/336", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
            assertEquals("Copyright © 2016", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
            assertEquals(android.view.View.GONE, about.findViewById(R.id.about_andromo).getVisibility());
            // The version view's context is wrapped with the AboutDialog style, so the dialog
            // content is themed by it.
            assertEquals(R.style.AboutDialog, ((ContextThemeWrapper) version.getContext()).getThemeResId());
            about.dismiss();
        }
    }
}
