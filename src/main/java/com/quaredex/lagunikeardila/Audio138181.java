/*
 * A list screen that plays a fixed set of audio tracks through a bound AudioService and downloads
 * them through AudioCacheService. onCreate builds the playlist from resource arrays or, for an
 * expandable playlist, asks Audio138181_PlaylistManager to load or expand it; the manager's
 * broadcasts reach PlaylistManagerReceiver, which installs the result and hands it to the service.
 * onStart binds both services and registers three receivers, and onStop releases each, so the two
 * must stay paired. Commands reach the service as startService intents, while AudioServiceReceiver
 * feeds playback state back to the controls. Shuffle and repeat modes persist in shared
 * preferences.
 */
package com.quaredex.lagunikeardila;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio138181 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Created and registered in onStart, unregistered and nulled in onStop, so null means it isn't
     * registered.
     */
    private Audio138181$PlaylistManagerReceiver playlistReceiver;
    /**
     * The running cache sync, started by AltCacheServiceConnection once the cache service is bound
     * and cancelled in onStop.
     */
    CacheSyncTask2 cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated anew whenever onCreateDialog builds the
     * dialog. onPrepareDialog fills it and saveTrackInfoScrollPosition reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved as TrackInfoScrollY and applied again through
     * ScrollRestoreRunnable.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog's sections, saved and restored with the instance state.
     * onPrepareDialog hides the heading, divider and text of any section whose value is null or
     * empty; only the title falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is saved as GettingTrackInfo, so a recreated
     * screen knows a fetch was under way, and it is cleared once the info arrives, when the fetch
     * is cancelled, or when the asset can't be opened.
     */
    AudioItem pendingItem;
    /**
     * Task fetching the pending item's info; onDestroy cancels it with interruption allowed.
     */
    TrackBindingTask trackInfoTask;
    /**
     * A live-stream URI for which no metadata fetch is started: hasNewHtml returns false for this
     * value, and onPrepareDialog then shows empty info at once. Being volatile, a value written on
     * another thread is seen here. Saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe an expandable playlist. The playlist then goes
     * through the manager's load, expand and save requests instead of being built in onCreate, and
     * onStop and onRestart act on it.
     */
    private boolean playlistExpandable;
    boolean pendingRestore;
    private boolean configurationRetained;
    /**
     * List scroll state kept from onRestoreInstanceState until onResume applies it once to the
     * list and clears it.
     */
    private Parcelable listState;
    /**
     * Refresh entry of the options menu, or null before the menu exists and when the entry was
     * removed. showRefreshProgress needs it to swap in the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for before refreshItem existed, so onCreateOptionsMenu can
     * show it then. Cleared once the spinner is shown or hidden.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track info dialog is open. onPrepareDialog fills the dialog only while it's set,
     * and onCreate treats a saved true as track info being restored.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist, which need not be the one the service plays; isPlayingThisPlaylist
     * compares the two.
     */
    Playlist playlist;
    CacheStore cacheStore;
    /**
     * Looked up on demand and nulled in onStop, so code reading it checks for null.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. The receivers compare
     * it with the no_track string to decide whether to blank the title.
     */
    String statusText;
    /**
     * Bound audio service, null while unbound and after onDestroy, so callers check it before use.
     */
    AudioService audioService;
    private Audio138181$AudioServiceReceiver audioReceiver;
    boolean cacheEnabled;
    /**
     * Bound cache service, or null. Without it, download and delete requests go out as
     * startService intents instead of direct calls, and cancel and the cache-only rewind aren't
     * possible.
     */
    AudioCacheService cacheService;
    private Audio138181$SetRingtoneReceiver ringtoneReceiver;
    /**
     * Dialog ids for showDialog: 0 is the about dialog, DIALOG_TRACK_INFO the info dialog, and
     * DIALOG_LOAD_PROGRESS the spinner shown while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOAD_PROGRESS = 3;
    /**
     * Static, so shared by every instance of this screen, and never reassigned in this class.
     */
    private static boolean nowPlayingUpdates = true;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * True while the audio service connection is up; onStop clears it, and playTrack binds again
     * while it's false.
     */
    boolean serviceConnected = false;
    /**
     * Set when a bind of the audio service is issued, so onStart doesn't bind again before the
     * connection arrives and onStop still unbinds a bind that is pending.
     */
    private boolean bindRequested = false;
    /**
     * Set when onStart binds AudioCacheService, so onStop unbinds exactly once.
     */
    private boolean cacheBindRequested = false;
    /**
     * Feature switches for the menus. An entry is added only when its switch is set, and the
     * handlers check the switch again. All start true and none is reassigned in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean timeHidden = false;
    /**
     * Added to list positions to get playlist indices, so list position 3 with offset 0 is
     * playlist index 3. Never reassigned in this class.
     */
    private int listOffset;
    /**
     * Created together with the activity, so its posts run on the main thread's looper.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Passed to both bindService and unbindService; the same connection object must be used for
     * both calls of each pair.
     */
    private ServiceConnection audioConnection = new AltPlayerServiceConnection(this);
    private ServiceConnection cacheConnection = new AltCacheServiceConnection(this);
    private static ThemeHelper styleHelper = new ThemeHelper();
    /**
     * -1 until onCreate asks ActionBarHelper for the player type. The player's name built from it
     * fills share texts that would otherwise be empty.
     */
    int playerType = -1;
    /**
     * AudioServiceReceiver starts it while the player is paused and stops it in the other states.
     */
    ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable(this));
    /**
     * Posted on the seek bar with a one-second delay by updateSeekBar while the service is
     * playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable(this);

    /**
     * Builds the share text for an item. A titled item gets its non-empty artist, album and genre
     * in parentheses joined by ", ", and a remote item then gets a space and its URI; e.g. title
     * Song, artist A, no album, genre Pop gives "Song (A, Pop)". The name is always wrapped in the
     * listening_to string, with an empty name for a null item.
     */
    private String describeItem(AudioItem item) {
            String name;
            if (item != null) {
        name = item.getTitle();
        if (name == null || name.length() <= 0) {
                              // Without a title the URI stands in and no details are added; a null
                              // or empty URI leaves the name empty.
                              name = item.getUri();
                                if ((name != null) && name.length() > 0) {
                                name = item.getUri();
                                }
                                else {
                                name = "";
                                }
                } else {
        String artistName = item.getArtist();
        String albumTitle = item.getAlbum();
        String genreName = item.getGenre();
               boolean hasArtist;
                boolean hasAlbum;
                boolean hasGenre;
                hasArtist = ((artistName != null) && artistName.length() > 0);
                hasAlbum = ((albumTitle != null) && albumTitle.length() > 0);
                hasGenre = ((genreName != null) && genreName.length() > 0);
                if (hasArtist || hasAlbum || hasGenre) {
                          name = name + " (";
                   if (hasArtist) {
                   name = name + artistName;
                            if (hasAlbum) {
                            name = name + ", " + albumTitle;
                            }
                            if (hasGenre) {
                            name = name + ", " + genreName;
                            }
                        }
                        else if (hasAlbum) {
                        name = name + albumTitle;
                            if (hasGenre) {
                            name = name + ", " + genreName;
                            }
                        }
                        else if (hasGenre) {
                        name = name + genreName;
                        }
                       name = name + ")";                
                }
                if (item.isRemote()) {
                                if (name.length() > 0) {
                                      name = name + " ";
                                 }
                 name = name + item.getUri();
                }
                
                }
            }
            else {
            name = "";
            }
            return this.getString(R.string.listening_to, name);
     }
    
    /**
     * Hands the item at position to SetRingtoneService as a ringtone, notification or alarm sound,
     * given a RingtoneManager type. The checks run in order: external storage mounted, playlist
     * present, item found, not a live stream, and for ringtones a phone radio. The first check to
     * fail shows a long toast and stops.
     */
    private void setAsSound(int position, int type) {
        AudioItem item = null;
        String stateString = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(stateString)) {
            // getSoundTypeName throws for anything but the three RingtoneManager types, so type
            // must be one of them.
            Toast warningToast = Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG);
            warningToast.show();
        } else if (this.playlist != null) {
            // An out-of-range position leaves item null, which ends in the could-not-get-item
            // toast.
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            }
            if (item != null) {
                boolean isLiveStream = item.getType().isLiveStream();
                if (isLiveStream) {
                           Toast warningToast = Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG);
                            warningToast.show();
                } else {
                    // Only ringtones need telephony: a notification sound on a device without a
                    // phone radio goes ahead, a ringtone doesn't.
                    boolean canSet = hasTelephony() || type != RingtoneManager.TYPE_RINGTONE;
                    if (!canSet) {
                        Toast warningToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        warningToast.show();
                    } else {
                        Intent soundService = new Intent(this, SetRingtoneService.class);
                        // The item goes in as a Parcelable, together with the playlist's folder
                        // and the sound type.
                        soundService.putExtra("com.quaredex.lagunikeardila.SetRingtoneService.AUDIO_ITEM", (Parcelable)item);
                        soundService.putExtra("com.quaredex.lagunikeardila.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        soundService.putExtra("com.quaredex.lagunikeardila.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(soundService);
                    }
                }
            } else {
                Toast warningToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                warningToast.show();
            }
        } else {
            Toast warningToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            warningToast.show();
        }
    }

    /**
     * Asks the playlist manager to load the saved Audio138181_playlist.json, passing expiration as
     * the MAX_AGE_MILLISECS extra. onCreate passes a day, or 0 while track info is showing or
     * being restored, and onRestart passes a day. The outcome is handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expiration) {
        Intent serviceIntent = new Intent("com.quaredex.lagunikeardila.Audio138181.PlaylistManager.action.LOAD",
                null, this, Audio138181_PlaylistManager.class);
        serviceIntent.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.FILENAME", "Audio138181_playlist.json");
        serviceIntent.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        this.startService(serviceIntent);
    }

    /**
     * Puts this.playlist into the list, creating the PlaylistAdapter the first time and swapping
     * its playlist afterwards, then scrolls back to the row and offset saved by saveListPosition.
     * A null listView skips everything, including the pending restore.
     */
    void refreshList(ListView listView) {
        if (listView != null) {

            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio138181));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int position = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                // Scrolls getListView rather than the argument; with nothing saved, 0 and 0 put
                // the first row at the top.
                this.getListView().setSelectionFromTop(position, top);
            }

            // A pending restore starts track 0 when the service asks for auto-play, or when it's
            // idle and holds another playlist. pendingRestore is cleared after one attempt,
            // whatever happened.
            if (this.pendingRestore && this.playlist != null && this.audioService != null) {
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isAutoPlayRequested()) {
                    this.playTrack(0);
                } else if (this.audioService.isIdle() && !isCurrent) {
                    this.playTrack(0);
                }
                this.pendingRestore = false;
            }
        }
    }

    /**
     * Receives the fetched info for item. The task and pending item are cleared first, so a later
     * onSaveInstanceState records no fetch, and the dialog work is posted through uiHandler to run
     * on the main thread.
     */
    void showTrackInfo(AudioItem item, LoadedTrack trackInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new AltPrepareAndPlayRunnable(this, item, trackInfo));
        }
    }

    /**
     * Forgets the item whose track info was being fetched, so onSaveInstanceState no longer
     * records the request.
     */
    void cancelLoadingTrackInfoDialog() {
        this.pendingItem = null;
    }

    void resetTrackInfoTask() {
        this.trackInfoTask = null;
    }

    /**
     * Copies the track info dialog's scroll offset into trackInfoScrollY, as onSaveInstanceState
     * does, so ScrollRestoreRunnable puts the dialog back at that offset when it is shown again.
     * Without the dialog view the stored offset is kept.
     */
    void saveTrackInfoScrollPosition() {
        if (this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
            }
        }
    }

    // Fills the track info fields from the metadata reported by a live stream.
    void fillStreamTrackInfo(AudioItem item, LoadedTrack trackInfo) {
        // The check is by reference, so only the very object that LoadedTrack.empty() returns
        // counts as no metadata.
        if (trackInfo != null && trackInfo != LoadedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, it follows the item title after a blank line: "Station" and
            // "Tune" give Station, an empty line, then Tune.
            if (trackInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                this.trackInfoTitle = item.getTitle();
            }
            // Five lines: online or offline from a nonzero or zero status, current and unique
            // listeners, peak listeners, maximum listeners, and bitrate, each through its format
            // string.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.getStatus() != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.getCurrentListeners()), Integer.valueOf(trackInfo.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.getPeakListeners())))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.getMaxListeners())))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.getBitrate()))).toString();
        } else {
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
        }
        // Streams have no artist, album or year here, so the empty values hide those sections of
        // the dialog.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
    }

    /**
     * SHUFFLE shows the on icon; SEQUENTIAL and any other order show the off icon. Without the
     * indicator view nothing changes.
     */
    void updateShuffleIcon(PlaybackOrder mode) {
        ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }

    /**
     * Applies a playback order to this screen's playlist and to the service's, shuffling each when
     * the order is SHUFFLE. It then updates the icon, stores the order under PLAYLIST_MODE for
     * getShuffleMode, and toasts the message if it's non-empty; the menu passes null to stay
     * silent.
     */
    private void setShuffleMode(PlaybackOrder mode, String modeChangedMessage) {
        if (this.playlist != null) {
            this.playlist.setPlaybackOrder(mode);
            if (mode == PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlaybackOrder(mode);
            // The service's playlist isn't shuffled again when isIdentical reports it matches this
            // screen's, which was just shuffled; with no screen playlist it is always shuffled.
            if (mode == PlaybackOrder.SHUFFLE && (this.playlist != null ? !servicePlaylist.isIdentical(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);

        SharedPreferences settings = this.getSharedPreferences("com.quaredex.lagunikeardila.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit updates the stored value before returning, so getShuffleMode reads the
                // new order straight away.
                editor.commit();
            }
        }

        if (modeChangedMessage != null && modeChangedMessage.length() > 0) {
            this.showToast(modeChangedMessage);
        }
    }

    /**
     * OFF and any unknown mode show the off icon.
     */
    void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }

        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, updates the icon, stores the mode
     * under REPEAT_MODE for getRepeatMode, and toasts a non-empty message. Unlike setShuffleMode,
     * it goes through the service itself rather than the service's playlist.
     */
    private void setRepeatMode(RepeatMode mode, String modeChangedMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }
        this.updateRepeatIcon(mode);

        SharedPreferences settings = this.getSharedPreferences("com.quaredex.lagunikeardila.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeChangedMessage != null && modeChangedMessage.length() > 0) {
            this.showToast(modeChangedMessage);
        }
    }

    void updatePlayPauseButtons(boolean playing) {
        // When both buttons exist, exactly one is visible: pause only while playing is true and
        // the service holds this playlist. A service playing another playlist therefore still
        // leaves play showing here.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service already holds a local file for the given URI.
    boolean isCached(String uri) {
        // The cache service's path for the URI must exist as a file; a null or empty URI or an
        // unbound service gives false without asking the service.
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getPath(uri)).exists();
    }

    // Drops the cache service once its connection is gone or unbound.
    void clearCacheServiceConnection() {
        this.cacheService = null;
    }

    /**
     * Handed to AudioService.setNowPlayingUpdates: when true the service broadcasts
     * NOW_PLAYING_TEXT_CHANGED each time the now-playing text changes.
     */
    static boolean getNowPlayingUpdates() {
        return nowPlayingUpdates;
    }

    /**
     * True for any non-null value other than lastBadHtml; null gives false, and while lastBadHtml
     * is null every non-null value passes.
     */
    boolean hasNewHtml(String html) {
        return (html != null && !html.equals(this.lastBadHtml));
    }

    /**
     * Plays the item at position in this playlist. The playlist index is set first, then the whole
     * playlist goes to the service along with TRACK_INDEX. Playback is not touched when the
     * service isn't bound or the adapter has no item there.
     */
    void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // Needs the list adapter, which refreshList creates.
        AudioItem playItem = (AudioItem)this.getListAdapter().getItem(position);
        if (playItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.quaredex.lagunikeardila.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Nulling the cached title view makes the next updateSeekBar look it up again and
            // rewrite the title from the service's now-playing text.
            this.trackTitleView = null;
            // Binding creates the service. When already bound, the seek bar is refreshed at once.
            if (!this.serviceConnected) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    void applyPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                int matchingIndex;

                // If the service's playlist matches this.playlist, only the player state is
                // copied. Otherwise it must be the same playlist as newPlaylist, or the method
                // returns without handing anything over, and the service's current track is then
                // located in newPlaylist.
                Playlist.resetCache();
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is reused when its item there is the service's
                    // current item; otherwise that item is searched for in newPlaylist, first as
                    // an item and then by URI. E.g. if index 4 of the service's playlist no longer
                    // holds its current item and that item sits at 2 in newPlaylist, the result is
                    // 2. An item found nowhere gives -1, and an index isValidIndex rejects leaves
                    // newPlaylist's own index unchanged.
                    matchingIndex = currentPlaylist.getCurrentIndex();
                    if (matchingIndex == -1 || !AudioItem.isSame(currentPlaylist.getItem(matchingIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            matchingIndex = newPlaylist.indexOf(serviceItem);
                            if (matchingIndex == -1) {
                                matchingIndex = newPlaylist.indexOfUri(serviceItem.getUri());
                            }
                        } else {
                            matchingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(matchingIndex)) {
                        newPlaylist.setCurrentIndex(matchingIndex);
                    }
                }

                newPlaylist.setPlayerState(this.audioService.getPlayerState());
            }

            // Also reached when the service has no playlist yet, in which case the new one is
            // simply installed.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refresh();
        }
    }

    /**
     * One Toast is created and reused, so each message replaces the one on screen. Null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundName = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundName = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundName = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return soundName;
    }

    /**
     * The view is looked up on first use and cached; without it nothing is shown.
     */
    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Same lookup as setTotalTime; AudioServiceReceiver calls it with formatted positions or
     * "0:00".
     */
    final void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays. A playlist
     * built without tracks but carrying the folder, order and stored modes is set as the manager's
     * current playlist first. The request names the arrays to read and asks for a save afterwards,
     * and the refresh spinner shows until PlaylistManagerReceiver hides it. If the builder returns
     * null, a toast appears and the list is refreshed with the existing playlist.
     */
    final void expandPlaylist() {
        Intent serviceIntent = new Intent("com.quaredex.lagunikeardila.Audio138181.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio138181_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this).setFolder("Audio138181/playlist_599770_495624_138181")
                .setOrder(PlaylistOrder.AUTOMATIC).setPlaybackOrder(this.getShuffleMode())
                .setRepeatMode(this.getRepeatMode()).setActivityName(this.getClass().getName()).build();
        if (newPlaylist != null) {
            Audio138181_PlaylistManager.setCurrentPlaylist(newPlaylist);
            serviceIntent.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.FILES_RES_ID", R.array.Audio138181_track_files);
            serviceIntent.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio138181_track_titles);
            serviceIntent.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio138181_track_descriptions);
            serviceIntent.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio138181_track_types);
            serviceIntent.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.FILENAME", "Audio138181_playlist.json");
            serviceIntent.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(serviceIntent);
            this.showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshList(this.getListView());
        }
    }

    final void setTrackTitle(String title) {
        // statusText is set before the view lookup, so the text is kept for saving and comparisons
        // even while the view is missing.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The stored REPEAT_MODE wins, defaulting to OFF when the key is absent; an unknown stored
     * name makes valueOf throw. The fallbacks to the playlist, the service and OFF apply only when
     * no preferences object is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.quaredex.lagunikeardila.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.getRepeatMode();
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode but for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    final PlaybackOrder getShuffleMode() {
        PlaybackOrder shuffleMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.quaredex.lagunikeardila.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = PlaybackOrder.valueOf(settings.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.getPlaybackOrder();
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getPlaybackOrder();
            } else {
                shuffleMode = PlaybackOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first visible row and its top offset in this activity's own preferences, for
     * refreshList to scroll back to, plus the playlist's player state and current index. E.g. row
     * 5 scrolled 20 pixels past the top saves listIndex 5 and listTop -20; an empty list saves a
     * top of 0.
     */
    private void saveListPosition() {
        ListView listView = this.getListView();
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = v == null ? 0 : v.getTop();
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False while unbound or before a playlist exists.
     */
    final boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * PHONE_TYPE_NONE is a device without a phone radio. A missing
     * TelephonyManager counts as telephony being present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text in order of preference: the bound service's now-playing text, unless
     * it's empty or the no_track text, followed by the URI of a remote item; else the description
     * of this playlist's current item; else the listening_to text with the player's name.
     */
    private Intent createShareIntent() {
        AudioItem nowPlaying;
        String nowPlayingText = "";
        if (this.audioService != null && this.audioService.hasCurrentTrack()) {
            String name = this.audioService.getNowPlayingText();
            if (name != null) {
                if (name.length() > 0 && !name.equals(this.getString(R.string.no_track))) {
                    nowPlayingText = this.getString(R.string.listening_to, name);
                }
            }
            nowPlaying = this.audioService.getCurrentItem();
            if (nowPlaying != null && nowPlaying.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText = nowPlayingText + " ";
                }
                nowPlayingText = nowPlayingText + nowPlaying.getUri();
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            nowPlaying = this.playlist.getCurrentItem();
            nowPlayingText = this.describeItem(nowPlaying);
        }
        // Reached when nothing above produced text, such as a service whose now-playing text is
        // no_track and whose item isn't remote.
        if (nowPlayingText.length() == 0) {
            nowPlayingText = this.getString(R.string.listening_to,
            ActionBarHelper.getPlayerName(this, this.playerType));
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
        return shareIntent;
    }

    /**
     * Shows the spinner in the refresh entry or, when the menu isn't built yet, records the
     * request in refreshInProgress for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    /**
     * With no menu entry, only the recorded request is cleared.
     */
    final void hideRefreshProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView((View)null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The view is looked up on
     * every call because onStop clears the field. The bar is disabled unless the service holds
     * this playlist. A position or duration of -1 shows "0:00". While playing, progressRunnable is
     * posted one second later, replacing any post still waiting.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    // The bar's range is the track duration and its progress the position, both in
                    // the service's own units, which TimeFormatter turns into text.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentTime = this.audioService.getPosition();
                    if (currentTime != -1) {
                        this.seekBar.setProgress(currentTime);
                        this.setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        this.setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    // Any earlier post is dropped first, so only one update loop runs at a time.
                    this.seekBar.removeCallbacks(this.progressRunnable);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The seek listener is installed again on every call.
                this.seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)new AltSeekChangeListener(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to save this.playlist to Audio138181_playlist.json. The playlist travels
     * through the manager's static current playlist, which is set before the request is started.
     */
    final void savePlaylist() {
        Intent serviceIntent = new Intent("com.quaredex.lagunikeardila.Audio138181.PlaylistManager.action.SAVE",
                null, this, Audio138181_PlaylistManager.class);
        serviceIntent.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.FILENAME", "Audio138181_playlist.json");
        Audio138181_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * LifecycleHelper runs before the default handling, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport controls and the shuffle and repeat indicators. Play hands this
     * playlist to the service and starts its current track, or track 0 without a playlist; pause
     * and stop only send the service's actions. Previous and next go to the service when it holds
     * this playlist; otherwise they just move this playlist's index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentTrack = 0;
                    if (this.playlist != null) {
                        currentTrack = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.quaredex.lagunikeardila.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.quaredex.lagunikeardila.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(PlaylistAdvanceSource.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with a toast.
                PlaybackOrder mode = this.getShuffleMode();
                if (mode == PlaybackOrder.SEQUENTIAL) {
                    this.setShuffleMode(PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the context menu entry built by onCreateContextMenu: the item id is the list position,
     * turned into a playlist index with listOffset, and the group id picks the action. Groups 1 to
     * 3 set sounds, 4 shares, 6 shows track info, 11 and 12 download, 13 cancels a download, 14
     * and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the download. Unknown groups and
     * an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int menuItemIndex;
        boolean returnValue = true;
        int index = item.getItemId();
        if (index != -1) {
            menuItemIndex = this.listOffset + index;
            switch (item.getGroupId()) {
                case 1: {
                    // The switch is checked again, so a disabled feature does nothing even if its
                    // entry exists.
                    if (this.ringtoneEnabled) {
                        this.setAsSound(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        this.setAsSound(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        this.setAsSound(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(menuItemIndex);
                            if (shareItem != null) {

                                String shareMessage = this.describeItem(shareItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = this.getString(R.string.listening_to,
                                            ActionBarHelper.getPlayerName(this, this.playerType));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                            } else {
                                Toast msg = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                msg.show();
                            }
                        } else {
                            Toast msg = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            msg.show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(menuItemIndex);
                        if (downloadItem != null) {
                            // Groups 11 and 12 differ only in the last argument to download and in
                            // the AUTOPLAY extra of the intent used while the cache service is
                            // unbound. Items that aren't downloadable or are live streams are
                            // ignored.
                            boolean isDownloadable = downloadItem.isDownloadable();
                            if (isDownloadable) {
                                boolean isStreaming = downloadItem.getType().isLiveStream();
                                if (!isStreaming) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(downloadItem.getUri(), false, true);
                                    } else {
                                        Intent downloadIntent = new Intent("com.quaredex.lagunikeardila.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.quaredex.lagunikeardila.extra.FROM_URI", downloadItem.getUri());
                                        downloadIntent.putExtra("com.quaredex.lagunikeardila.extra.AUTOPLAY", true);
                                        this.startService(downloadIntent);
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem removeItem = this.playlist.getItem(menuItemIndex);
                        if (removeItem != null) {
                            this.cacheService.cancelDownload(removeItem.getUri());
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(menuItemIndex);
                        if (downloadItem != null) {
                            boolean isDownloadable = downloadItem.isDownloadable();
                            if (isDownloadable) {
                                boolean isStreaming = downloadItem.getType().isLiveStream();
                                if (!isStreaming) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(downloadItem.getUri(), false, false);
                                    } else {
                                        Intent downloadIntent = new Intent("com.quaredex.lagunikeardila.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.quaredex.lagunikeardila.extra.FROM_URI", downloadItem.getUri());
                                        downloadIntent.putExtra("com.quaredex.lagunikeardila.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 18: {
                    // Rewinding the service's current track seeks to 0 and zeroes its cached
                    // progress; any other track only has its cached progress zeroed, which needs
                    // the cache service. The list is redrawn only when something was reset.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentItem = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex);
                        boolean rewind = false;
                        if (isCurrentItem) {
                            this.audioService.refresh();
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(menuItemIndex), 0);
                            }
                            rewind = true;
                        } else {
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(menuItemIndex), 0);
                                rewind = true;
                            }
                        }
                        if (rewind) {
                            BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    this.playTrack(menuItemIndex);
                    break;
                }
                case 15: {
                    this.playTrack(menuItemIndex);
                    break;
                }
                case 16: {
                    // Pause and stop act only on the track the service is playing from this
                    // playlist; other items are ignored.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentItem = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex);
                        if (isCurrentItem) {
                            this.audioService.refresh();
                            this.audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrentItem = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex);
                        if (isCurrentItem) {
                            this.audioService.refresh();
                            this.audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 19: {
                    // Deletes the cached file directly when bound, otherwise through a DELETE
                    // intent to the cache service.
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(menuItemIndex);
                        if (deleteItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(deleteItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent("com.quaredex.lagunikeardila.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.quaredex.lagunikeardila.extra.FROM_URI", deleteItem.getUri());
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    AudioItem infoItem;
                    // The item is remembered and the progress dialog shown; onPrepareDialog starts
                    // the fetch for pendingItem.
                    if (this.playlist != null) {
                        infoItem = this.playlist.getItem(menuItemIndex);
                        if (infoItem != null) {
                            infoItem.getType().isLiveStream();
                            this.pendingItem = infoItem;
                            this.showDialog(DIALOG_LOAD_PROGRESS);
                        }
                    }
                    break;
                }
                default: {
                    returnValue = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            returnValue = super.onContextItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the action bar, list
     * and background, restores saved track info state, and then gets the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        // The controls are a ViewStub filled with R.layout.music_controls. Inflated id View.NO_ID
        // keeps the inflated root's own id. If inflation returns null, the stub is hidden.
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View content = musicControls.inflate();
            if (content == null) {
                musicControls.setVisibility(View.GONE);
            } else {
                TextView statusView = (TextView)content.findViewById(R.id.track_title);

                if (statusView != null) {
                    try {
                        // A color the parser rejects leaves the title in its layout color.
                        String rgb = "#bebebe";
                        statusView.setTextColor(ColorHelper.parseColor(rgb));
                    } catch (IllegalArgumentException iae) {
                    }
                }
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton)this.findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleButton = this.findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        View repeatButton = this.findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Asked only once; a value already set is kept.
        if (this.playerType == -1) {
            this.playerType = ActionBarHelper.getPlayerType(this);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            String defaultTheme = "list";
            ActionBarHelper.setup(actionBar, false, styleHelper.resolve(this, defaultTheme));
            ActionBarHelper.applyPlayerType(this, actionBar, this.playerType);
        }

        ListView listView = this.getListView();
        // Long-pressing a row opens the menu built by onCreateContextMenu.
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);

        if (this.backgroundImage != null) {
            ImageHelper.setImage(this.backgroundImage, this.getResources(), R.drawable.audio138181_background_image);
        }
        View frostingView = this.findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(2134061875);
        }
        boolean restoringTrackInfo = false;

        // restoringTrackInfo is true when the dialog was open or a fetch was pending; it later
        // makes loadPlaylist get 0 instead of a day.
        if (savedInstanceState != null) {
            restoringTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back before any service broadcast can arrive, since the
            // receivers are registered only in onStart.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play on open is off for this screen: nothing sets pendingRestore, so refreshList
        // and AltPlayerServiceConnection never start track 0 on their own.
        this.pendingRestore = false;

        // A new request is made only when the manager isn't loading already.
        if (!Audio138181_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio138181_track_types, R.array.Audio138181_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built directly from the four track resource arrays
                // with the stored modes and shown at once.
                this.playlist = new PlaylistBuilder(this)
                        .setFolder("Audio138181/playlist_599770_495624_138181")
                        .addTracks(this, R.array.Audio138181_track_files, R.array.Audio138181_track_titles,
                                R.array.Audio138181_track_descriptions, R.array.Audio138181_track_types)
                        .setOrder(PlaylistOrder.AUTOMATIC).setPlaybackOrder(this.getShuffleMode())
                        .setRepeatMode(this.getRepeatMode())
                        .setActivityName(this.getClass().getName()).build();
                this.refreshList(listView);
            }
        } else {
            // A screen recreated while the manager loads makes no second request. Its flags come
            // from the bundle, or are recomputed when there is none, and the spinner shows if an
            // expansion is running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio138181_track_types, R.array.Audio138181_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio138181_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));
        ScreenHelper.apply(this);
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            // The current rotation is kept in lastRotation.
            this.lastRotation = d.getRotation();
        }
    }

    /**
     * Builds a row's menu: the header is the track title, and each entry gets its action as group
     * id and the list position as item id, which onContextItemSelected turns back into a playlist
     * index. Rows outside the playlist get no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        int itemIndex;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        itemIndex = info.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = this.playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same check setAsSound makes.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            // Playback and cache entries, groups 11 to 19. Groups 14 and 15 both play, so only 14
            // is offered. Each entry shows only where its handler would act.
            if (audioItem != null) {
                String uri = audioItem.getUri();
                boolean isCurrentItem = this.audioService != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemIndex);
                menu.add(14, info.position, 0, R.string.audio_context_menu_play);
                if (isCurrentItem && this.audioService.isPlaying()) {
                    menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentItem) {
                    menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                }
                // Mirrors the rewind handler: the current track can be rewound through the
                // service, other tracks only through the cache service.
                if (this.audioService != null && (isCurrentItem || this.cacheService != null)) {
                    menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                }
                // Download entries appear only for tracks not cached yet, and the cancel entry
                // only while the cache reports QUEUED or DOWNLOADING.
                if (audioItem.isDownloadable()) {
                    boolean cached = this.isCached(uri);
                    if (!cached) {
                        menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                    }
                    if (this.cacheService != null) {
                        CacheState cacheState = this.cacheService.getStatus(uri);
                        if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
                            menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                        }
                    }
                    // Without a bound cache service the DELETE intent is sent anyway, since the
                    // cache can't be asked.
                    if (cached || this.cacheService == null) {
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete_download);
                    }
                }
            }
        }
    }

    /**
     * Creates the dialogs for showDialog, which builds each id once and reuses it, calling
     * onPrepareDialog before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0: {
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            }

            case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ResetFlagOnClickListener(this))
                        .setOnCancelListener(new ResetFlagOnCancelListener(this));
        dialog = builder.create();
        break;
      }

      // Cancelling the spinner goes to CancelLoadCancelListener.
      case DIALOG_LOAD_PROGRESS: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new CancelLoadCancelListener(this));
        dialog = progressDialog;
        break;
      }
      
        default: {
          dialog = super.onCreateDialog(id);
        }
        }

        return dialog;
    }

    /**
     * The share entry gets its intent once, when the menu is built, so it carries the now-playing
     * text of that moment. The refresh entry is kept only while needRefreshAction is set, and a
     * spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuItem shareItem;
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
        if (this.shareMenuEnabled) {
            shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = this.createShareIntent();
                    shareProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, optionsMenu);
        if (this.needRefreshAction) {
            this.refreshItem = optionsMenu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(optionsMenu);
    }

    /**
     * Cancels any info fetch and drops the service and background image references, clearing the
     * image's drawables so the view no longer holds them.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    /**
     * The row position plus listOffset is the playlist index; a negative index plays nothing.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = this.listOffset + position;
        if (index >= 0) {
            this.playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Refresh saves the list position first, so the expanded list can scroll back to it. The
     * shuffle entries leave returnValue false, so ActionBarHelper and the superclass still see
     * them; the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                returnValue = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                returnValue = true;
                break;
            }
            case R.id.share: {
                Intent shareIntent = this.createShareIntent();
                this.startActivity(shareIntent);
                returnValue = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast warningToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                warningToast.show();
                returnValue = true;
                break;
            }
        }

        return returnValue || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        this.saveListPosition();
        this.configurationRetained = false;
    }

    /**
     * Fills a dialog before each showing. For track info, each of the five sections is shown with
     * its text or hidden with its heading and divider, and the description also gets its saved
     * scroll offset back. For the progress dialog, a metadata fetch for pendingItem is started
     * with the task that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {

                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistLayout = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistLayout != null) {
                        artistLayout.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLayout != null) {
                        artistLayout.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumLayout = this.trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumLayout != null) {
                        albumLayout.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLayout != null) {
                        albumLayout.setVisibility(View.GONE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearLayout = this.trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearLayout != null) {
                        yearLayout.setVisibility(View.VISIBLE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLayout != null) {
                        yearLayout.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastLayout = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastLayout != null) {
                        shoutcastLayout.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLayout != null) {
                        shoutcastLayout.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionLayout = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionLayout != null) {
                        descriptionLayout.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted, so the offset is applied after this preparation has finished.
                        ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollRestoreRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionLayout != null) {
                        descriptionLayout.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_LOAD_PROGRESS) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                // For a live stream, a URI that hasNewHtml accepts starts MetadataFetchTask; any
                // other shows empty info right away.
                if (item.getType().isLiveStream()) {
                    if (this.hasNewHtml(item.getUri())) {
                        this.pendingItem = item;
                        AudioPlaybackCallback callback = new AudioPlaybackCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{
                                item.getUri()
                        });
                    } else {
                        this.showTrackInfo(item, LoadedTrack.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Asset items are opened from the app's assets under the playlist folder, e.g.
                    // folder F and URI t.mp3 open F/t.mp3, and read by MetadataTask; other items
                    // are fetched by URI with StreamFetchTask.
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        this.trackInfoTask = task;
                        try {
                            String fileName = item.getUri();
                            // While a recreated screen waits for its playlist, the folder is
                            // the one this screen builds its playlist with.
                            String folder = this.playlist != null ? this.playlist.getFolder()
                                    : "Audio138181/playlist_599770_495624_138181";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[] {
                                afd
                            });
                        } catch (IOException ioe) {
                            // When the asset can't be opened, the fetch is abandoned and
                            // TrackResetRunnable is posted for the item.
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new TrackResetRunnable(this, item));
                            }
                        }
                    } else {
                        StreamFetchTask task = new StreamFetchTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[] {
                            item.getUri()
                        });
                    }
                }
            } else if (this.uiHandler != null) {
                // With no pending item, TrackInfoErrorRunnable2 is posted instead of a fetch.
                this.uiHandler.post(new TrackInfoErrorRunnable2(this));
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries for the stored modes are checked. subMenu
     * is reused for the repeat submenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                PlaybackOrder mode = this.getShuffleMode();
                int modeId = mode == PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = this.getRepeatMode();
                int modeId;
                switch (mode) {
                    case OFF: {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, the manager's last status decides the reload: EXPANDED expands
     * again, SAVED loads the file with a one-day limit, and any other status leaves the playlist
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio138181_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The list state is held until onResume, when it's applied to the list.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        this.listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            ListView listView = this.getListView();
            listView.onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        this.configurationRetained = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves what onCreate and onRestoreInstanceState read back, under the same keys.
     * GettingTrackInfo is written only during a fetch and the scroll offset only while the dialog
     * shows, so onCreate otherwise reads an offset of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListView listView = this.getListView();
        this.listState = listView.onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", (Parcelable)this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            this.saveTrackInfoScrollPosition();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio and cache services and registers the three receivers, each step guarded by a
     * flag or null check so a repeated onStart doesn't do it twice; onStop undoes every step.
     * updateSeekBar then syncs the controls with a service that is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBar actionBar = this.getSupportActionBar();
        ActionBarHelper.updatePlayerType(actionBar, this.playerType);
        this.streamType = PodcastPreferences.getStreamType(this);
        if (!this.serviceConnected && !this.bindRequested) {
            Intent serviceIntent;
            this.bindRequested = true;
            serviceIntent = new Intent("com.quaredex.lagunikeardila.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.quaredex.lagunikeardila.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it isn't running; the bind carries the START
            // action and player type 0.
            this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too. Its connection selects this screen's cache file and
        // starts the cache sync.
        if (!this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.quaredex.lagunikeardila.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaredex.lagunikeardila.broadcast.STATE_CHANGED");
            filter.addAction("com.quaredex.lagunikeardila.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quaredex.lagunikeardila.broadcast.POSITION_CHANGED");
            filter.addAction("com.quaredex.lagunikeardila.broadcast.TRACK_CHANGED");
            filter.addAction("com.quaredex.lagunikeardila.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Audio138181$AudioServiceReceiver(this);
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaredex.lagunikeardila.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaredex.lagunikeardila.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio138181$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaredex.lagunikeardila.Audio138181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaredex.lagunikeardila.Audio138181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaredex.lagunikeardila.Audio138181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaredex.lagunikeardila.Audio138181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaredex.lagunikeardila.Audio138181.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio138181$PlaylistManagerReceiver(this);
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio138181_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its connection is released too. Both flags are cleared so the
        // next onStart binds again.
        if (this.serviceConnected || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceConnected = false;
            this.bindRequested = false;
        }
        // Unbinding reports no disconnect, so the cache service is dropped here.
        if (this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBindRequested = false;
            this.cacheEnabled = false;
            this.clearCacheServiceConnection();
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped, so the lookups after a restart find them again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
