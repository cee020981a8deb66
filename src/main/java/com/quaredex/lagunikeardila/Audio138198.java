/*
 * Shows a list of tracks with transport buttons, a seek bar and a track-info dialog, and drives
 * AudioService and AudioCacheService through direct calls or start intents. onCreate either builds
 * the playlist from resource arrays or, when the playlist is expandable, asks
 * Audio138198_PlaylistManager to load it; the companion receiver classes then apply the results.
 * onStart binds both services and registers three receivers, and onStop undoes each of these.
 * Because audioService and audioCacheService can be null outside a bound period, the handlers
 * check them before use. Shuffle and repeat modes are stored in shared preferences and pushed into
 * both the local playlist and the service. The list position goes to preferences, and the
 * track-info fields go to the instance-state bundle.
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

public class Audio138198 extends SherlockListActivity
		implements View.OnClickListener {
	/**
	 * Private and assigned nowhere else in this class, so getNowPlayingUpdates returns true.
	 */
	private static boolean sNowPlayingUpdates = true;
	/**
	 * Shared by all instances. onCreate uses it to resolve the action bar theme for the "list"
	 * screen.
	 */
	private static ThemeHelper sThemeHelper = new ThemeHelper();
	
	/**
	 * Handed to AudioService.setNowPlayingUpdates: while true the service broadcasts
	 * NOW_PLAYING_TEXT_CHANGED each time the now-playing text changes.
	 */
	static boolean getNowPlayingUpdates() {
		return sNowPlayingUpdates;
	}
	
	/**
	 * At most one sync task runs at a time: runCacheSync cancels the previous task, and onStop
	 * cancels the current one.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog's scroll view. It is kept across restarts under
	 * TrackInfoScrollY.
	 */
	int trackInfoScrollY;
	/**
	 * These texts belong to the track-info dialog (dialog 2). setTrackInfo fills them,
	 * onPrepareDialog shows them, and onSaveInstanceState saves them. A null or empty value hides
	 * its heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched for dialog 3. Its presence in a saved state tells
	 * onCreate that a fetch was still running.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch task. onDestroy cancels it, and showTrackMetadata and
	 * resetTrackInfoTask drop it.
	 */
	TrackBindingTask currentTask;
	/**
	 * A stream URI equal to this value is not fetched again; see isNewMetadata. It is saved and
	 * restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when the track arrays describe an expandable playlist. It decides whether the playlist
	 * is loaded, reloaded on restart and saved on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * A one-shot request for updateList to start playback. It is cleared after use.
	 */
	boolean pendingRestore;
	int playerType = -1;
	private boolean retainingConfig;
	/**
	 * ListView state read in onRestoreInstanceState and applied once in onResume, then set back to
	 * null.
	 */
	private Parcelable listState;
	/**
	 * Null until the options menu is built, and whenever the refresh action is not offered. In
	 * those cases showRefreshProgress only records the request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True while a spinner was requested but no refresh item existed. onCreateOptionsMenu shows
	 * the spinner once the item exists. The value is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to adapter positions to turn them into playlist indexes, in click handling and in both
	 * context-menu methods.
	 */
	private int listOffset;
	/**
	 * The screen's own playlist. The service may hold a different instance, so comparisons go
	 * through isSamePlaylist rather than ==.
	 */
	Playlist playlist;
	CacheStore cacheStore;
	/**
	 * Looked up lazily in most places and cleared in onStop. updateSeekBar looks it up again on
	 * every call.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text passed to setTrackTitle. It is kept even when the title view is missing, and
	 * saved as StatusText.
	 */
	String statusText;
	/**
	 * The bound player. It stays null until the connection delivers it and is dropped in
	 * onDestroy.
	 */
	AudioService audioService;
	private Audio138198$AudioServiceReceiver audioServiceReceiver;
	boolean cacheEnabled;
	AudioCacheService audioCacheService;
	private Audio138198$SetRingtoneReceiver ringtoneReceiver;
	private StreamType streamType = StreamType.STREAM;
	/**
	 * A single reused Toast; see showToast.
	 */
	private Toast toast = null;
	/**
	 * Together with serviceBindRequested, this stops onStart and playTrack from binding twice.
	 * onStop clears both.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	// True from the cache service bind in onStart until the unbind in onStop.
	private boolean cacheBindRequested = false;
	/**
	 * Feature switches for the context menu and the share action. Each is checked both when the
	 * menu is built and when its entry runs.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareVisible = true;
	boolean timeHidden = false;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * These connections are created once per activity, so the unbindService calls in onStop
	 * receive the same instance that bindService was given.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
	/**
	 * Blinks the current-time label while playback is paused. startTimeBlink and stopTimeBlink
	 * drive it.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable2(this));
	/**
	 * Posted to the seek bar one second ahead by updateSeekBar while the service is playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable2(this);
	private Audio138198$PlaylistManagerReceiver playlistManagerReceiver;
	
	@Override
	public void onClick(View view) {
		// The view id selects the action. A null view is ignored.
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			// The button does nothing until a service is connected. The service gets the local
			// playlist and is asked to play the playlist's current index, or 0 when there is no
			// playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				// Actions go out as start intents addressed to the service's own class, using the
				// action names the service reports.
				Intent playTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playTrack.putExtra("com.quaredex.lagunikeardila.extra.TRACK_INDEX", playlistIndex);
				playTrack.putExtra("com.quaredex.lagunikeardila.extra.PLAYER_TYPE", 0);
				startService(playTrack);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null)
			{
				Intent pauseTrack = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(pauseTrack);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null)
			{
				Intent stopTrack = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(stopTrack);
			}
		}
		else if (id == R.id.prev) {
			// When the service holds this playlist, it changes the track. Otherwise only the local
			// selection moves and the rows are redrawn. Without a playlist, an error toast is
			// shown.
			if (isServicePlayingPlaylist()) {
				Intent prevTrack = new Intent(audioService.getPreviousAction(), null,
					this, audioService.getClass());
				startService(prevTrack);
			}
			else if (playlist != null) {
				playlist.moveToPrevious();
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				Intent nextTrack = new Intent(audioService.getNextAction(), null,
					this, audioService.getClass());
				startService(nextTrack);
			}
			else if (playlist != null) {
				// A manual advance is marked as such, unlike an advance made when a track ends.
				playlist.moveToNext(PlaylistAdvanceSource.MANUAL);
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle_box) {
			// Toggles between the two orders. Any order other than SEQUENTIAL counts as shuffled,
			// so the tap turns shuffle off.
			if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
				setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat_box) {
			// Cycles from off to one track, to all tracks, and back to off, showing a toast for
			// the new mode.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		// onCreateContextMenu uses the list position as the item id and a fixed group per action,
		// so adding listOffset gives the playlist index and the group id picks the action.
		int idx = menuItem.getItemId();
		if (idx != -1) {
			int index = listOffset + idx;
			switch (menuItem.getGroupId()) {
				case 1:
					// The switch is checked again here because the menu was built earlier.
					if (ringtoneEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					return true;
				case 2:
					if (notificationEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					return true;
				case 3:
					if (alarmEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					return true;
				case 4:
					if (shareContextEnabled) {
						// Shares a plain-text description of the chosen item. A missing playlist
						// or item shows a toast and starts no activity.
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								String nowPlayingText = buildNowPlayingText(item);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getPlayerName(this, playerType));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (sendIntent != null)
							startActivity(sendIntent);
					}
					return true;
				case 6:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							item.getType().isLiveStream();
							// The item is stored for onPrepareDialog, which starts the metadata
							// fetch when dialog 3 opens.
							pendingTrackItem = item;
							showDialog(3);
						}
					}
					return true;
				case 11:
					// This is download-and-play: AUTOPLAY is true. Live streams and items that are
					// not downloadable are ignored. When the cache service is not bound, the
					// request goes out as a DOWNLOAD intent.
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.getType().isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService.download(item.getUri(), false, true);
							else
							{
								Intent intentDownload = new Intent("com.quaredex.lagunikeardila.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intentDownload.putExtra("com.quaredex.lagunikeardila.extra.FROM_URI", item.getUri());
								intentDownload.putExtra("com.quaredex.lagunikeardila.extra.AUTOPLAY", true);
								startService(intentDownload);
							}
						}
					}
					return true;
				case 12:
					// Same as download-and-play, but with AUTOPLAY false.
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && !item.getType().isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService.download(item.getUri(), false, false);
							else {
								Intent intentDownload = new Intent("com.quaredex.lagunikeardila.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intentDownload.putExtra("com.quaredex.lagunikeardila.extra.FROM_URI", item.getUri());
								intentDownload.putExtra("com.quaredex.lagunikeardila.extra.AUTOPLAY", false);
								startService(intentDownload);
							}
						}
					}
					return true;
				case 13:
					// Cancelling needs the bound cache service. Without it, the entry does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null)
							audioCacheService.cancelDownload(item.getUri());
					}
					return true;
				case 14:
					playTrack(index);
					return true;
				case 15:
					playTrack(index);
					return true;
				case 16:
					// Pause acts only when the service holds this playlist and the item is its
					// current track. Auto-start is turned off before the pause intent is sent.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(index)) {
								audioService.refresh();
								audioService.setAutoStart(false);
								Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intentPause);
							}
						}
					}
					return true;
				case 17:
					// Stop acts under the same conditions as pause: same playlist, current track,
					// and auto-start turned off first.
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(index)) {
								audioService.refresh();
								audioService.setAutoStart(false);
								Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intentStop);
							}
						}
					}
					return true;
				case 18:
					{
						// Rewind: for the service's current track, it seeks to 0 and also zeroes
						// the cache's stored progress. For any other track, only the cache
						// progress is zeroed. Rows are redrawn only when something changed, and
						// nothing happens without both a playlist and the service.
						boolean cacheUpdateNeeded = false;
						if (playlist != null && audioService != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
								audioService.refresh();
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
									audioCacheService.setProgress(playlist.getUri(index), 0);
								cacheUpdateNeeded = true;
							}
							else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
								cacheUpdateNeeded = true;
							}
						}
						if (cacheUpdateNeeded) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					return true;
				case 19:
					// Deletes the cached file for the item, through the bound service or a DELETE
					// intent. The item is not checked for being cached.
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (audioCacheService != null)
								audioCacheService.deleteCache(item.getUri());
							else
							{
								Intent intentDelete = new Intent("com.quaredex.lagunikeardila.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								intentDelete.putExtra("com.quaredex.lagunikeardila.extra.FROM_URI", item.getUri());
								startService(intentDelete);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		return super.onContextItemSelected(menuItem);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The music controls come from a stub. If inflation returns nothing, the stub is hidden
		// and the button lookups below find nothing.
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		View musicControls = null;
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated layout keep its own ids. The track_title and
			// button lookups below rely on those ids.
			stub.setInflatedId(View.NO_ID);
			musicControls = stub.inflate();
			if (musicControls == null)
				stub.setVisibility(View.GONE);
			else {
				TextView tv = (TextView) musicControls.findViewById(R.id.track_title);
				if (tv != null) {
					// A color that fails to parse is ignored, and the layout's own text color
					// stays.
					String fontColor = "#bebebe";
					try {
						int color = ColorHelper.parseColor(fontColor);
						tv.setTextColor(color);
					}
					catch (IllegalArgumentException ex) {
						
					}
				}
			}
		}
		// The buttons are cached in fields. updatePlayPauseButtons repeats the same lazy lookup in
		// case they are still null.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View vShuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (vShuffleBox != null) {
			vShuffleBox.setOnClickListener(this);
		}
		View vRepeatBox = findViewById(R.id.indicator_repeat_box);
		if (vRepeatBox != null) {
			vRepeatBox.setOnClickListener(this);
		}
		// -1 means no player type has been read yet.
		if (playerType == -1)
		{
			playerType = ActionBarHelper.getPlayerType(this);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			String actionBarTheme = sThemeHelper.resolve(this, "list");
			ActionBarHelper.setup(ab, false, actionBarTheme);
			ActionBarHelper.applyPlayerType(this, ab, playerType);
		}
		ListView lv = getListView();
		// The ListView is the only registered view, which lets onCreateContextMenu cast its menu
		// info to AdapterContextMenuInfo.
		registerForContextMenu(lv);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageHelper.setImage(backgroundImage, getResources(),
				R.drawable.audio138198_background_image);
		}
		View background = findViewById(R.id.background_frosting);
		if (background != null)
			background.setBackgroundColor(0x7f333333);
		boolean trackInfoPending;
		// Restores the track-info fields, the title text and the refresh flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running counts as showing track info. That makes the load
			// below pass an age limit of 0 instead of one day.
			trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once, before any broadcast from the service arrives.
			if (statusText != null)
				setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		// Auto-play on open is off for this screen: nothing sets pendingRestore, so updateList and
		// AudioServiceConnection never start track 0 on their own.
		pendingRestore = false;
		// When the manager is not already loading, the playlist is either requested from it
		// (expandable) or built here from the resource arrays. While a load is running, its result
		// arrives through Audio138198$PlaylistManagerReceiver.
		if (!Audio138198_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio138198_track_types,
				R.array.Audio138198_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With no track info showing or pending, the limit is DateUtils.DAY_IN_MILLIS,
				// which is 86,400,000 ms; otherwise it is 0.
				long desiredMaxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(desiredMaxAge);
			}
			else {
				// Built from four parallel resource arrays in the playlist folder, with the
				// shuffle and repeat modes read from preferences.
				playlist = new PlaylistBuilder(this).setFolder("Audio138198/playlist_599770_495624_138198").addTracks(
					this, R.array.Audio138198_track_files, 
					R.array.Audio138198_track_titles,
					R.array.Audio138198_track_descriptions, 
					R.array.Audio138198_track_types).setOrder(
					PlaylistOrder.AUTOMATIC).setPlaybackOrder(this.getShuffleMode()).setRepeatMode(
					this.getRepeatMode()).setActivityName(getClass().getName()).build();
				updateList(lv);
			}
		}
		else {
			// After a restart these flags came from the bundle, so only a fresh start works them
			// out again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio138198_track_types,
					R.array.Audio138198_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean playlistExpanding = Audio138198_PlaylistManager.isExpanding(this);
			// The spinner is requested now. If the menu does not exist yet, it appears once
			// onCreateOptionsMenu runs.
			if (playlistExpanding) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(
			this,
			(LinearLayout) findViewById(R.id.contentLayout));
		ScreenHelper.apply(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Adds track info, ringtone, notification, alarm and share entries, then the playback and cache
	 * entries (groups 11 to 19). Each uses the list position as its item id and a fixed group id
	 * that onContextItemSelected switches on. No entries are added for indexes outside the playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, v, info);
		// The adapter position plus listOffset gives the playlist index; the position itself
		// becomes the item id.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) info;
		int index = acmi.position + listOffset;
		// For an index outside the playlist, only what super added stays in the menu.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, acmi.position, 0, 
					R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// A ringtone needs a phone. hasTelephony treats a device with no TelephonyManager as
			// having one.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, acmi.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, acmi.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, acmi.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(4, acmi.position, 0, R.string.audio_context_menu_share);
			}
			// Playback and cache entries, groups 11 to 19. Groups 14 and 15 both play, so only 14
			// is offered. Each entry shows only where its handler in onContextItemSelected would act.
			if (item != null) {
				String uri = item.getUri();
				// The item is current only when the service holds this playlist and this index is
				// the playlist's current one. Pause and stop are offered only then.
				boolean isCurrentItem = isServicePlayingPlaylist() && playlist.isCurrentIndex(index);
				menu.add(14, acmi.position, 0, R.string.audio_context_menu_play);
				if (isCurrentItem && audioService.isPlaying()) {
					menu.add(16, acmi.position, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrentItem) {
					menu.add(17, acmi.position, 0, R.string.audio_context_menu_stop);
				}
				// Rewind needs the service. For a track that is not current, it also needs the
				// cache service, whose stored progress it resets.
				if (audioService != null && (isCurrentItem || audioCacheService != null)) {
					menu.add(18, acmi.position, 0, R.string.audio_context_menu_rewind);
				}
				if (item.isDownloadable() && !item.getType().isLiveStream()) {
					// Cached means the file exists at the cache service's path. The answer is
					// false while the cache service is not bound.
					boolean cached = isTrackCached(uri);
					if (!cached) {
						menu.add(11, acmi.position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, acmi.position, 0, R.string.audio_context_menu_download);
					}
					if (audioCacheService != null) {
						CacheState cacheState = audioCacheService.getStatus(uri);
						if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
							menu.add(13, acmi.position, 0, R.string.audio_context_menu_cancel_download);
						}
					}
					// Without a bound cache service the DELETE intent goes out anyway, since the cache
					// can't be asked.
					if (cached || audioCacheService == null) {
						menu.add(19, acmi.position, 0, R.string.audio_context_menu_delete_download);
					}
				}
			}
		}
	}
	
	/**
	 * Returns true unless the phone type is PHONE_TYPE_NONE. A missing TelephonyManager also
	 * counts as true.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds the "listening to" share text: the title, then whichever of artist, album and genre
	 * exist in brackets, then the URI when item.isRemote() is true. Without a title, the URI alone is
	 * used. For title "Song", artist "A", no album and genre "G", the inner text is "Song (A, G)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			nowPlayingText = item.getTitle();
			// A null or empty title falls back to the URI, or to an empty text when the URI is
			// empty too.
			if (nowPlayingText == null || nowPlayingText.length() == 0) {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.getUri();
				}
				else {
					nowPlayingText = "";
				}
			}
			else { // track has name
				final String artistNameParam = item.getArtist();
				final String albumNameParam = item.getAlbum();
				final String genreNameParam = item.getGenre();
				boolean hasArtistName = artistNameParam != null && artistNameParam.length() > 0;
				boolean hasAlbumName = albumNameParam != null && albumNameParam.length() > 0;
				boolean hasGenreName = genreNameParam != null && genreNameParam.length() > 0;
				if (hasArtistName || hasAlbumName || hasGenreName) {
					nowPlayingText += " (";
					if (hasArtistName) {
						nowPlayingText += artistNameParam;
						if (hasAlbumName) {
							// show artist and album
							nowPlayingText += ", " + albumNameParam;
							if (hasGenreName)
								nowPlayingText += ", " + genreNameParam;
						}
						else { // no album name
							if (hasGenreName) // artist and genre
								nowPlayingText += ", " + genreNameParam;
							// else just the artist
						}
					}
					else { // no artist name
						// Without an artist, title "Song", album "B" and genre "G" give "Song (B,
						// G)". With only the genre, they give "Song (G)".
						if (hasAlbumName) { // album and genre
							nowPlayingText += albumNameParam;
							if (hasGenreName)
								nowPlayingText += ", " + genreNameParam;
						}
						else if (hasGenreName) // just the genre
							nowPlayingText += genreNameParam;
					}
					nowPlayingText += ")";
				}
				// A remote item also gets its URI after one space, so its link travels with the
				// shared text.
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Sends the item to SetRingtoneService only when external storage is mounted, the item is not
	 * a live stream, and, for TYPE_RINGTONE, the device has telephony. Each failed check shows a
	 * toast instead. getRingtoneTypeName throws for any type other than the three RingtoneManager
	 * types used here.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null)
			{
				AudioItem item = null;
				// An index outside the playlist leaves item null, which gives the
				// could-not-get-item toast.
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					if (item.getType().isLiveStream()) {
						String unableToSet = getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent setRingtone = new Intent(this, SetRingtoneService.class);
						// The item, the playlist folder and the type travel together, so the
						// service can locate the file.
						setRingtone.putExtra("com.quaredex.lagunikeardila.SetRingtoneService.AUDIO_ITEM", item);
						setRingtone.putExtra("com.quaredex.lagunikeardila.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtone.putExtra("com.quaredex.lagunikeardila.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtone);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String externalStorageUnavailable = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, externalStorageUnavailable, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks Audio138198_PlaylistManager to read the stored JSON playlist. maxAge is sent as
	 * MAX_AGE_MILLISECS. The receiver reacts to PLAYLIST_LOADED by using the playlist, and to
	 * PLAYLIST_NOT_LOADED by expanding.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadPlaylist = new Intent("com.quaredex.lagunikeardila.Audio138198.PlaylistManager.action.LOAD", null,
			this, Audio138198_PlaylistManager.class);
		loadPlaylist.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.FILENAME",
			"Audio138198_playlist.json");
		loadPlaylist.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylist);
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
	 * then scrolls back to the row and offset that savePosition stored, defaulting to 0 and 0.
	 */
	void updateList(ListView lv) {
		if (lv == null) return;
		if (getListAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
				playlist, R.layout.audio_list_row_audio138198);
			setListAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int nFirstVisible = sp.getInt("listIndex", 0);
			int top = sp.getInt("listTop", 0);
			getListView().setSelectionFromTop(nFirstVisible, top);
		}
		// pendingRestore is a one-shot request. It is cleared after the check, so later list updates do
		// not start playback again.
		if (pendingRestore && playlist != null && audioService != null)
		{
			// Starts track 0 when the service reports an autoplay request, or when it is idle and
			// holds another playlist.
			boolean servicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isAutoPlayRequested() || 
				(audioService.isIdle() && !servicePlayingPlaylist))
				playTrack(0);
			pendingRestore = false;
		}
	}
	
	/**
	 * Fills the track-info fields shown by dialog 2. Extra track data is used only when non-null
	 * and not the same instance as LoadedTrack.empty(); the check is by reference. With extra text
	 * "Live", the title becomes the item title, two line separators, then "Live". Artist, album
	 * and year are always cleared, so those rows stay hidden.
	 */
	void setTrackInfo(AudioItem item, LoadedTrack trackInfo) {
		// The extra data adds a second title part after a blank line, plus a status block. Status
		// 0 reads as offline and any other value as online. After that come the current and unique
		// listeners, peak, maximum and bitrate, one per line.
		if (trackInfo != null && trackInfo != LoadedTrack.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0)
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			else
				trackInfoTitle = item.getTitle();
			trackInfoShoutcast = new StringBuilder()
				.append(trackInfo.getStatus() != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, trackInfo.getCurrentListeners(), trackInfo.getUniqueListeners()))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, trackInfo.getPeakListeners()))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, trackInfo.getMaxListeners()))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, trackInfo.getBitrate()))
				.toString();
		}
		else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * False when the cache service is not bound or the URI is null or empty. Otherwise it checks
	 * that the file exists at the path the service gives for that URI.
	 */
	boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Ends the fetch state, then posts LoadCompleteRunnable. The dialog update therefore runs on
	 * the UI thread after the current callback returns.
	 */
	void showTrackMetadata(AudioItem item, LoadedTrack trackInfo) {
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new LoadCompleteRunnable(this, 
				item, trackInfo));
		}
	}
	
	/**
	 * Copies the track-info dialog's scroll position into trackInfoScrollY, as onSaveInstanceState
	 * does, so ScrollRunnable puts the reopened dialog back there.
	 */
	void saveTrackInfoScrollPosition() {
		if (trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
				trackInfoScrollY = scrollView.getScrollY();
		}
	}
	
	// The fetch has ended, so a state save no longer stores the item as in progress.
	void cancelLoadingTrackInfoDialog() {
		pendingTrackItem = null;
	}
	
	void resetTrackInfoTask() {
		currentTask = null;
	}
	
	void clearCacheServiceConnection() {
		audioCacheService = null;
	}
	
	/**
	 * Starts a cache sync task once the playlist and the cache service are both there, cancelling
	 * one that is still running. It clears entries whose file is gone and copies the player state
	 * into the cache; onStop cancels it.
	 */
	void runCacheSync() {
		if (playlist == null || audioCacheService == null)
			return;
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		// The task reaches the activity through this field, which is set before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	// Hands the playlist to the service, keeping the track the service is currently on selected.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist otherPlaylist = audioService.getPlaylist();
			// When the service holds no playlist, newPlaylist is handed over unchanged.
			if (otherPlaylist != null) {
				Playlist.resetCache();
				// If the service's list does not match the screen's current one, the service's
				// position is carried into newPlaylist, but only when both are the same playlist.
				// Otherwise nothing is handed over.
				if (!otherPlaylist.matches(playlist)) {
					if (!otherPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int servicePlayingIndex = otherPlaylist.getCurrentIndex();
					// The service's index is used only if the item at that index is the service's
					// current item. Otherwise the current item is searched in newPlaylist, first
					// by item and then by URI. For example, if item 3 no longer matches and the
					// current item sits at 5 in newPlaylist, 5 is selected.
					if (servicePlayingIndex == -1 ||
						!AudioItem.isSame(otherPlaylist.getItem(servicePlayingIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							servicePlayingIndex = newPlaylist.indexOf(currentItem);
							if (servicePlayingIndex == -1) {
								servicePlayingIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							servicePlayingIndex = -1;
						}
					}
					// An index of -1, or any other invalid index, keeps newPlaylist's own
					// selection.
					if (newPlaylist.isValidIndex(servicePlayingIndex))
						newPlaylist.setCurrentIndex(servicePlayingIndex);
				}
				// The service's player state is copied into the playlist, so rows can show it.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Any order other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlaybackOrder playlistMode) {
		ImageView vIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (vIndicator != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					vIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					vIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					vIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/**
	 * Applies the order to the local playlist and to the service's copy, updates the icon, stores
	 * the order under PLAYLIST_MODE, and toasts a nonempty message. A null message, as sent from
	 * the options menu, shows no toast.
	 */
	private void setShuffleMode(PlaybackOrder playbackOrder, String toastMessage) {
		if (playlist != null) { // the AudioService might have a different playlist instance
			playlist.setPlaybackOrder(playbackOrder);
			if (playbackOrder == PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaybackOrder(playbackOrder);
			if (playbackOrder == PlaybackOrder.SHUFFLE) {
				// The service's list is reshuffled only when it is not identical to the local one.
				// With no local playlist it is always reshuffled.
				boolean reshuffleService = playlist != null ? !servicePlaylist.isIdentical(playlist) : true;
				if (reshuffleService) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playbackOrder);
		// getShuffleMode reads the order back from this preference file. commit writes it
		// synchronously, before the toast.
		SharedPreferences prefs = getSharedPreferences("com.quaredex.lagunikeardila.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Any mode other than ONE_TRACK or ALL_TRACKS shows the off icon.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView vIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (vIndicator != null) {
			switch (repeatMode) {
				case OFF:
					vIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					vIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					vIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					vIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * The repeat mode goes to the service itself rather than to its playlist, and to the local
	 * playlist. It then updates the icon, stores REPEAT_MODE, and toasts a nonempty message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.quaredex.lagunikeardila.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of the two buttons is visible. Pause shows only when isPlaying is true and
		// the service holds this playlist.
		boolean playButtonHidden = isPlaying && isServicePlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playButtonHidden) {
				playButton.setVisibility(View.GONE);
			}
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playButtonHidden) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A null value is never new; any other value that differs from lastBadHtml is.
	 */
	private boolean isNewMetadata(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	/**
	 * Selects the index, hands the playlist to the service, and asks it to play that index. The
	 * item comes from the adapter, so a list adapter must already be set. Without a connected
	 * service, only the local selection changes.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem selectedItem = (AudioItem) getListAdapter().getItem(index);
		if (selectedItem != null)
		{
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				playIntent.putExtra("com.quaredex.lagunikeardila.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Dropping the cached view makes updateSeekBar reset the title from the service on
				// its next run.
				trackTitleView = null;
				// Binds with the play intent when no binding exists. The request flag stops
				// onStart from binding a second time.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}
	
	private void setTotalTime(String value) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(value);
	}
	
	final void setCurrentTime(String value) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(value);
	}
	
	/**
	 * Publishes a playlist built with the folder and modes but without added tracks as the
	 * manager's current playlist. It then asks the manager to fill it from the four resource
	 * arrays and save it. The result arrives as PLAYLIST_EXPANDED.
	 */
	final void expandPlaylist() {
		Intent expandPlaylist = new Intent("com.quaredex.lagunikeardila.Audio138198.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio138198_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this).setFolder("Audio138198/playlist_599770_495624_138198").setOrder(
			PlaylistOrder.AUTOMATIC).setPlaybackOrder(this.getShuffleMode()).setRepeatMode(
			this.getRepeatMode()).setActivityName(getClass().getName()).build();
		// If no playlist was built, the list is redrawn with the current playlist and a toast is
		// shown.
		if (playlist != null) {
			Audio138198_PlaylistManager.setCurrentPlaylist(playlist);
			expandPlaylist.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio138198_track_files);
			expandPlaylist.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio138198_track_titles);
			expandPlaylist.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio138198_track_descriptions);
			expandPlaylist.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio138198_track_types);
			expandPlaylist.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.FILENAME",
				"Audio138198_playlist.json");
			expandPlaylist.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandPlaylist);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}
	
	/**
	 * statusText is updated even when the title view cannot be found, so the text still reaches
	 * the saved state.
	 */
	final void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(value);
	}
	
	/**
	 * Reads REPEAT_MODE and defaults to OFF when nothing is stored. valueOf throws for a stored
	 * name that is not a RepeatMode and never returns null. The playlist and service fallbacks
	 * therefore apply only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.quaredex.lagunikeardila.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Reads PLAYLIST_MODE the same way and defaults to SEQUENTIAL when nothing is stored.
	 */
	final PlaybackOrder getShuffleMode() {
		PlaybackOrder playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.quaredex.lagunikeardila.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE",
				PlaybackOrder.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.getPlaybackOrder();
			else if (audioService != null)
				playlistMode = audioService.getPlaybackOrder();
			else
				playlistMode = PlaybackOrder.SEQUENTIAL;
		}
		return playlistMode;
	}
	
	/**
	 * Stores the first visible row and its top offset. For example, row 4 scrolled 12 px up stores
	 * listIndex 4 and listTop -12, which updateList later restores. The player state and current
	 * index are stored too.
	 */
	private void savePosition() {
		int nFirstVisible = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", nFirstVisible);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * True only when a service is connected, a playlist exists, and the service holds the
	 * same playlist.
	 */
	final boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Once stopped, the time label is left visible rather than in a blinked-off state.
	 */
	void stopTimeBlink() {
		if (progressTicker != null && currentTimeView != null) {
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds a plain-text share intent. When a service is connected and has a current track, it
	 * uses the service title (unless it equals no_track), plus the URI when the item is remote.
	 * Otherwise it uses the playlist's item when the index is not -1. An empty result falls back to
	 * listening_to with the player name from ActionBarHelper.
	 */
	private Intent createShareIntent() {
		String nowPlayingText = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
				&& !title.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			// A remote current item adds its URI after the title, as buildNowPlayingText does.
			if (item != null && item.isRemote()) {
				if (nowPlayingText.length() > 0)
					nowPlayingText += " ";
				nowPlayingText += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
		}
		String shareText = nowPlayingText.length() == 0
			? getString(R.string.listening_to, ActionBarHelper.getPlayerName(this, playerType)) : nowPlayingText;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}
	
	/**
	 * Shows the spinner in the refresh action when the menu exists. Otherwise it sets
	 * refreshInProgress, so onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}
	
	void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshInProgress = false;
	}

	/**
	 * The seek bar is enabled only while the service holds this playlist. It then gets the
	 * duration as its maximum, the position and both time labels (-1 shows 0:00), a fresh change
	 * listener, and matching buttons.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view means the title is unset or was dropped in playTrack or
					// onStop, so it is taken from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					// Progress polling is scheduled 1000 ms ahead only while the service is playing.
					// Any pending run is removed first, so repeated calls keep a single loop.
					if (audioService.isPlaying()) {
						seekBar.removeCallbacks(progressRunnable);
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new ProgressSeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	final void savePlaylist() {
		Intent savePlaylist = new Intent("com.quaredex.lagunikeardila.Audio138198.PlaylistManager.action.SAVE", null,
			this, Audio138198_PlaylistManager.class);
		savePlaylist.putExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.FILENAME",
			"Audio138198_playlist.json");
		// The manager reads the playlist from its static slot, so the slot is set before the SAVE
		// intent goes out.
		Audio138198_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}
	
	void startTimeBlink() {
		if (progressTicker != null)
			progressTicker.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info, dialog 3 is the indeterminate progress shown while info
		// loads, and dialog 0 is the about dialog.
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept for onPrepareDialog and for saving its scroll
				// position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogClickListener(this))
					.setOnCancelListener(new DialogCancelListener(this));
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DownloadCancelListener(this));
				dialog = progressDialog;
				break;
			case 0:
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem mnuShare = menu.findItem(R.id.share);
			if (mnuShare != null) {
				ShareActionProvider provider = (ShareActionProvider) mnuShare.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					// The share intent is fixed when the menu is built, using the track that is
					// current at that moment.
					Intent shareIntent = createShareIntent();
					provider.setShareIntent(shareIntent);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item stays only for expandable playlists. A spinner requested earlier is
		// shown as soon as the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// A fetch still running is cancelled, so its callback does not act on a destroyed
		// activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int index = listOffset + position;
		// Negative indexes are ignored, so tapping a row only plays a valid position.
		if (index >= 0)
			playTrack(index);
		super.onListItemClick(listView, view, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopTrack = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stopTrack);
				}
				handled = true;
				break;
			// The scroll position is saved first because the list is rebuilt when the expansion
			// finishes.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				return true;
			case R.id.share:
				Intent shareIntent = createShareIntent();
				startActivity(shareIntent);
				handled = true;
				break;
			// The shuffle items leave handled false, so ActionBarHelper and super still receive
			// them.
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaybackOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists. Otherwise they fall
				// through to ActionBarHelper and then to super.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// This screen has no jump to the current track. The item only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		if (!handled && ActionBarHelper.handleOptionsItem(this, item)) {
			handled = true;
		}
		return handled || 
			super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// Saves the list position on every pause, so updateList can restore it later.
		savePosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 2, each row made of a heading, a line and a text shows only for a nonempty
		// value. An empty title falls back to track_has_no_title. Nothing is filled unless
		// showingTrackInfo is true.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						trackInfoTitleView.setText(trackInfoTitle);
					else
						trackInfoTitleView.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (trackInfoArtistView != null) {
						trackInfoArtistView.setText(trackInfoArtist);
						trackInfoArtistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (trackInfoArtistView != null)
						trackInfoArtistView.setVisibility(View.GONE);
				}
				View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoAlbumHeading != null)
						trackInfoAlbumHeading.setVisibility(View.VISIBLE);
					if (trackInfoAlbumLine != null)
						trackInfoAlbumLine.setVisibility(View.VISIBLE);
					if (trackInfoAlbumView != null) {
						trackInfoAlbumView.setText(trackInfoAlbum);
						trackInfoAlbumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackInfoAlbumHeading != null)
						trackInfoAlbumHeading.setVisibility(View.GONE);
					if (trackInfoAlbumLine != null)
						trackInfoAlbumLine.setVisibility(View.GONE);
					if (trackInfoAlbumView != null)
						trackInfoAlbumView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new description has
							// been laid out.
							scrollView.post(new ScrollRunnable(this, scrollView));
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// For dialog 3, the fetch for pendingTrackItem starts here. With no pending item,
			// TrackInfoErrorRunnable is posted instead.
			AudioItem item = pendingTrackItem;
			if (item != null) {
				// A stream is fetched only when its URI differs from lastBadHtml. Otherwise
				// completion is reported at once with LoadedTrack.empty().
				if (item.getType().isLiveStream()) {
					// stream metadata
					String trackUri = item.getUri();
					if (isNewMetadata(trackUri)) {
						pendingTrackItem = item;
						AudioPlaybackCallback2 callback = new AudioPlaybackCallback2(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						currentTask = task;
						task.execute(item.getUri());
					}
					else {
						showTrackMetadata(item, LoadedTrack.empty());
					}
				}
				else {
					// document metadata
					pendingTrackItem = item;
					TrackInfoCallback2 metadataCallback = new TrackInfoCallback2(this, item);
					// When item.isAsset() is true, the item is read from the app's assets; otherwise
					// StreamFetchTask fetches it by URI.
					if (item.isAsset()) {
						MetadataTask task = new MetadataTask(metadataCallback);
						currentTask = task;
						try {
							String uri = item.getUri();
							// Assets sit under the playlist folder. For example, folder "F" and
							// URI "a.mp3" open "F/a.mp3"; an empty folder uses the URI alone.
							String folder = playlist.getFolder();
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						} catch (IOException ex) {
							ex.printStackTrace();
							// An asset that cannot be opened clears the fetch state and posts
							// TrackResetRunnable2 in place of a result.
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new TrackResetRunnable2(this, item));
							}
						}
					}
					else {
						StreamFetchTask task = new StreamFetchTask(metadataCallback);
						currentTask = task;
						task.execute(item.getUri());
					}
				}
			}
			else if (handler != null)
				handler.post(new TrackInfoErrorRunnable(this));
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
		// reflects them each time it opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem selectedItem = subMenu.findItem(getShuffleMode() ==
					PlaybackOrder.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatId;
				switch (repeatMode) {
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						repeatId = R.id.repeat_mode_off;
						break;
				}
				MenuItem selectedItem = subMenu.findItem(repeatId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, the manager's saved status decides what happens. EXPANDED
		// expands again, SAVED reloads with a one-day age limit, and any other status does
		// nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio138198_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, because the list content may not be in place yet.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The state is applied once and then dropped, so later resumes keep the user's scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is saved in the bundle and also kept in listState.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// Written only while a fetch is running, so onCreate can use the null check to tell
		// whether one was.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing and its view exists.
		if (showingTrackInfo) {
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to AudioService and AudioCacheService, registers the three receivers and refreshes the
	 * seek bar. Each step is skipped if already done, and onStop undoes them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ActionBarHelper.updatePlayerType(getSupportActionBar(), playerType);
		streamType = PodcastPreferences.getStreamType(this);
		// A bind that is pending or already made is not repeated.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent audioServiceIntent = new Intent("com.quaredex.lagunikeardila.audio.action.START",
				null, this, AudioService.class);
			audioServiceIntent.putExtra("com.quaredex.lagunikeardila.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service loads this screen's cache file once connected (CacheServiceConnection2).
		if (!cacheBindRequested) {
			Intent cacheServiceIntent = new Intent(this, AudioCacheService.class);
			cacheServiceIntent.setAction("com.quaredex.lagunikeardila.AudioCache.action.START");
			// The result of bindService is stored, so a bind that fails is retried on the next
			// start and is not unbound in onStop.
			cacheBindRequested = bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quaredex.lagunikeardila.broadcast.STATE_CHANGED");
			filter.addAction("com.quaredex.lagunikeardila.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quaredex.lagunikeardila.broadcast.POSITION_CHANGED");
			filter.addAction("com.quaredex.lagunikeardila.broadcast.TRACK_CHANGED");
			filter.addAction("com.quaredex.lagunikeardila.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio138198$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.quaredex.lagunikeardila.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.quaredex.lagunikeardila.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio138198$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
				"com.quaredex.lagunikeardila.Audio138198.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction(
				"com.quaredex.lagunikeardila.Audio138198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(
				"com.quaredex.lagunikeardila.Audio138198.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(
				"com.quaredex.lagunikeardila.Audio138198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(
				"com.quaredex.lagunikeardila.Audio138198.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio138198$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}
		// Brings the seek bar, buttons and title in line with a service that is already bound.
		updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
	 * task, unbinds both services and unregisters. The bind flags are reset so onStart binds again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio138198_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still waiting for its connection is released too.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// onServiceDisconnected is not called for an unbind, so the cache fields are cleared here.
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheEnabled = false;
			clearCacheServiceConnection();
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
}
