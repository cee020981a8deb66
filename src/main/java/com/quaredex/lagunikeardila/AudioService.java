/*
 * A started and bound Service that owns one MediaPlayer at a time and the playlist handed to it.
 * Commands arrive through onStartCommand, through binder calls such as seekTo and refresh, and
 * through the cache receiver; each track goes startTrack, openDataSource, prepareAsync,
 * onPrepared, and onCompletion then moves the playlist and starts the next track or stops.
 * setState is where playback state changes: it mirrors the state onto the playlist and broadcasts
 * it. releasePlayer resets prepared, pendingSeek and fromNetwork with the player, and the mp !=
 * player checks drop callbacks from a released player.
 */
package com.quaredex.lagunikeardila;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Activities bind it (action START) to read
 * its state and hand it their playlist, and start it with the play, pause, stop, next and previous
 * actions. Every change is broadcast (category DEFAULT) to the activities' AudioServiceReceivers.
 * A new MediaPlayer is made for each track and released when the track ends, fails or is stopped.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_START = "com.quaredex.lagunikeardila.audio.action.START";
    static final String ACTION_PLAY = "com.quaredex.lagunikeardila.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.quaredex.lagunikeardila.audio.action.PAUSE";
    static final String ACTION_STOP = "com.quaredex.lagunikeardila.audio.action.STOP";
    static final String ACTION_NEXT = "com.quaredex.lagunikeardila.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.quaredex.lagunikeardila.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.quaredex.lagunikeardila.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.quaredex.lagunikeardila.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.quaredex.lagunikeardila.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.quaredex.lagunikeardila.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.quaredex.lagunikeardila.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.quaredex.lagunikeardila.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.quaredex.lagunikeardila.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.quaredex.lagunikeardila.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.quaredex.lagunikeardila.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.quaredex.lagunikeardila.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.quaredex.lagunikeardila.broadcast.ERROR";

    private volatile Playlist playlist;
    /**
     * Starts as Stopped; only setState and onDestroy assign it.
     */
    private volatile PlayerState state = PlayerState.Stopped;
    /** The track loaded into the player; while stopped, the playlist's current item (see refresh). */
    private volatile AudioItem currentItem;
    /** True while the current track is read from the network rather than an asset or cached file. */
    private volatile boolean fromNetwork;
    /**
     * Replaced for every track and null between tracks; the listener methods compare against it.
     */
    private MediaPlayer player;
    /**
     * False until onPrepared runs for the current player; getPosition, getDuration and seekTo
     * check it before asking the player.
     */
    private boolean prepared;
    /** A seek asked for while the track was still preparing, applied once it is prepared; -1 for none. */
    private int pendingSeek = -1;
    private String nowPlayingText = "";
    /**
     * Off by default: nowPlayingText still changes, but no broadcast goes out until a caller
     * enables it.
     */
    private boolean nowPlayingUpdates;
    private boolean autoStart;
    /**
     * Taken from the latest bind or command intent, keeping the old value when the extra is
     * missing, and sent with every STATE_CHANGED.
     */
    private int playerType;
    /**
     * Used while there is no playlist; with one, getRepeatMode reads the playlist's mode.
     */
    private RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Files the cache service has downloaded, by URI. The cache service is not bound here, so this
     * map is filled from its DOWNLOADED and ALREADY_IN_CACHE broadcasts and emptied by DELETED.
     * Downloads of earlier runs are found where the cache puts every download of a URI.
     */
    private final Map<String, String> cachedFiles = new HashMap<String, String>();
    private BroadcastReceiver cacheReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        cacheReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a URI can't be stored by key, so it is ignored.
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                if (uri == null) {
                    return;
                }
                // A DELETED broadcast or one without a path removes the URI, so openDataSource
                // falls back to the derived cache path or to the URI itself.
                if (AudioCacheService.BROADCAST_DELETED.equals(intent.getAction()) || path == null) {
                    cachedFiles.remove(uri);
                } else {
                    cachedFiles.put(uri, path);
                    // AUTOPLAY ("download and play") plays a playlist track from its file.
                    int index = playlist != null ? playlist.indexOfUri(uri) : -1;
                    // Only AUTOPLAY broadcasts start playback, and only for a URI in the current
                    // playlist; if that track is already loaded and not stopped, it plays on from
                    // its current source.
                    if (index >= 0 && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        play(new Intent(ACTION_PLAY).putExtra(EXTRA_TRACK_INDEX, index));
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The exported flag exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts
        // out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous type when the bind intent has no extra.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing but return.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    // The playlist picks the next index from its own repeat mode and order;
                    // playCurrentOrStop stops when that leaves no valid index.
                    playlist.moveToNext(PlaylistAdvanceSource.MANUAL);
                    playCurrentOrStop();
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    playCurrentOrStop();
                }
            }
        }
        // START_NOT_STICKY: a service the system kills is not recreated until the next command or
        // bind.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        releasePlayer();
        state = PlayerState.Stopped;
        if (playlist != null) {
            // The playlist's state is set directly rather than through setState, so no
            // STATE_CHANGED broadcast goes out on destroy.
            playlist.setPlayerState(PlayerState.Stopped);
        }
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist without touching the player: a playing track plays on. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Re-reads the playlist after a caller changed it: its repeat mode becomes the service's (kept
     * if the playlist is dropped; moveToNext applies it and the order), it is given the player's
     * state, and while stopped the current item follows its current index. A track that is
     * playing, paused or preparing is left alone.
     */
    void refresh() {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        repeatMode = list.getRepeatMode();
        list.setPlayerState(state);
        if (state == PlayerState.Stopped) {
            int index = list.getCurrentIndex();
            // An index the playlist calls invalid, such as -1, leaves no current item.
            currentItem = list.isValidIndex(index) ? list.getItem(index) : null;
        }
    }

    /**
     * Records a request that the next bound activity start playback (it reads it through
     * isAutoPlayRequested and plays its first track). The service does not play on its own, so
     * the request can't start two tracks; any play command clears it.
     */
    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    boolean isAutoPlayRequested() {
        return autoStart;
    }

    /** Seeks the current track; a track still preparing seeks once prepared. Live streams can't seek. */
    void seekTo(int ms) {
        // Without a player or a current item, or for a live stream, both the seek and its
        // broadcast are skipped.
        if (player == null || currentItem == null || currentItem.getType().isLiveStream()) {
            return;
        }
        if (prepared) {
            player.seekTo(ms);
        } else {
            // Only the latest pending seek is kept; onPrepared applies it and releasePlayer drops
            // it.
            pendingSeek = ms;
        }
        // POSITION_CHANGED goes out even when the seek is only pending, carrying the asked-for
        // position.
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcast(intent);
    }

    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // The playlist gets the mode too, so refresh reads the same value back.
            playlist.setRepeatMode(mode);
        }
    }

    RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : repeatMode;
    }

    PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.getPlaybackOrder() : PlaybackOrder.SEQUENTIAL;
    }

    /** When enabled, NOW_PLAYING_TEXT_CHANGED is broadcast each time the now-playing text changes. */
    void setNowPlayingUpdates(boolean enabled) {
        nowPlayingUpdates = enabled;
    }

    PlayerState getPlayerState() {
        return state;
    }

    /** The current track's title ("" when it has none). */
    String getNowPlayingText() {
        return nowPlayingText;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Playback position in ms, -1 while no track is prepared. */
    int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** Track length in ms, -1 while no track is prepared or when it has none (live streams). */
    int getDuration() {
        if (player == null || !prepared) {
            return -1;
        }
        int duration = player.getDuration();
        // Any length of 0 or below becomes -1.
        return duration > 0 ? duration : -1;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * True while playing from the network: a live stream, or a remote file not (yet) in the cache.
     * An asset or a cached file plays without streaming.
     */
    boolean isStreaming() {
        return state == PlayerState.Playing && fromNetwork;
    }

    /** True when stopped: no track is loaded or preparing. */
    boolean isIdle() {
        return state == PlayerState.Stopped;
    }

    /** True while a track is loaded or preparing (playing, paused or preparing). */
    boolean hasCurrentTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    /**
     * Plays the TRACK_INDEX item of the playlist, or without a valid index the current one (the
     * first when there is none). Asking for the track already loaded resumes it if paused and
     * otherwise lets it play on.
     */
    private void play(Intent intent) {
        autoStart = false;
        Playlist list = playlist;
        // An absent or empty playlist ignores the command and leaves the player as it is.
        if (list == null || list.getCount() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!list.isValidIndex(index)) {
            // Example: with TRACK_INDEX missing (-1) and current index 3, track 3 plays; with no
            // valid current index, track 0 plays.
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        // The index is stored before anything plays, so the playlist's current index moves even
        // when the same track just plays on.
        list.setCurrentIndex(index);
        AudioItem item = list.getItem(index);
        // While Stopped the same item is started afresh, since there is no loaded player to
        // resume; the same track Playing or Preparing is left untouched.
        if (state != PlayerState.Stopped && item != null && AudioItem.isSame(item, currentItem)) {
            if (state == PlayerState.Paused) {
                resume();
            }
        } else {
            startTrack(item);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            // Still preparing: onPrepared starts it now that the state is no longer Paused.
            setState(PlayerState.Preparing);
        }
    }

    private void pause() {
        // Pausing while Paused or Stopped does nothing.
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // onPrepared leaves a paused track paused.
            setState(PlayerState.Paused);
        }
    }

    /** Stops and releases the player. The service ends once no activity is bound. */
    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /** After the playlist moved: its current index -1 means stop, otherwise that track is played. */
    private void playCurrentOrStop() {
        Playlist list = playlist;
        int index = list != null ? list.getCurrentIndex() : -1;
        // isValidIndex catches -1 and any out-of-range index the playlist reports.
        if (list == null || !list.isValidIndex(index)) {
            stop();
        } else {
            startTrack(list.getItem(index));
        }
    }

    /** Opens item in a new player and prepares it asynchronously; onPrepared starts it. */
    private void startTrack(AudioItem item) {
        // Releasing first also clears prepared and pendingSeek, so a seek asked for the previous
        // track can't reach this one.
        releasePlayer();
        if (item == null) {
            // A null item stops playback and the service rather than leaving no player without a
            // state change.
            stop();
            return;
        }
        currentItem = item;
        setNowPlayingText(item.getTitle() != null ? item.getTitle() : "");
        Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
        // This is the playlist's current index, already set by play or moveToNext before this
        // call.
        changed.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        broadcast(changed);

        MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        // player is set before the source is opened, so onPrepared, onError and onCompletion
        // recognize this player.
        player = mp;
        try {
            openDataSource(mp, item);
            // Preparing is set before prepareAsync, so it is the state when onPrepared runs; a
            // pause in between turns it into Paused, which onPrepared keeps.
            setState(PlayerState.Preparing);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that can't be opened, such as a missing asset, goes through fail like a
            // player error, releasing the new player.
            fail(item, e.getMessage());
        }
    }

    /**
     * Assets are read from the playlist's folder; a remote item the cache has downloaded is read
     * from its file; anything else is handed to the player by URI (a URL is streamed).
     */
    private void openDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        fromNetwork = false;
        if (item.isAsset()) {
            String folder = playlist != null ? playlist.getFolder() : null;
            // Example: folder lists/one and URI a.mp3 open the asset lists/one/a.mp3; with no
            // folder the URI is the asset name.
            String name = folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri();
            AssetFileDescriptor afd = getAssets().openFd(name);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // setDataSource lets the caller close the descriptor once it returns.
                afd.close();
            }
            return;
        }
        String cached = cachedFiles.get(item.getUri());
        if (cached == null) {
            // A throwaway map with this app's cache folder is used only for createPath; it gains
            // no entries.
            AudioCacheMap paths = new AudioCacheMap();
            paths.setCacheDirPath(AudioCacheMap.cacheDirPath(this));
            cached = paths.createPath(item.getUri());
        }
        // isFile is false for a missing file, so a track not yet downloaded falls through to its
        // URI; a non-remote URI leaves fromNetwork false.
        if (new File(cached).isFile()) {
            mp.setDataSource(cached);
        } else {
            fromNetwork = item.isRemote();
            mp.setDataSource(item.getUri());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        // The pending seek is applied before starting, so playback begins at the asked-for
        // position.
        if (pendingSeek >= 0) {
            mp.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        if (state == PlayerState.Paused) {
            // Paused while preparing: stay paused, ready to resume.
            return;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** End of track: the playlist advances by its repeat mode and order, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Without a playlist there is nothing to advance to.
        if (playlist == null) {
            stop();
            return;
        }
        playlist.moveToNext(PlaylistAdvanceSource.AUTOMATIC);
        playCurrentOrStop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            // Errors from a released player are ignored; returning true tells MediaPlayer the
            // error is handled, so it does not also call onCompletion.
            fail(currentItem, "error " + what + " (" + extra + ")");
        }
        return true;
    }

    /**
     * Releases the player and stops, then broadcasts ERROR. Stopped goes first because the
     * activities blank the title on Stopped; the error message then stays in its place.
     */
    private void fail(AudioItem item, String reason) {
        releasePlayer();
        setState(PlayerState.Stopped);
        String name = item == null ? "" : item.getTitle();
        if (item != null && (name == null || name.length() == 0)) {
            name = item.getUri();
        }
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + name + (reason != null ? ": " + reason : ""));
        broadcast(intent);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            // Callbacks still queued for the old player are ignored: they no longer match player.
            player.release();
            player = null;
        }
        // Reset even when there was no player, so these flags always describe the current one.
        prepared = false;
        pendingSeek = -1;
        fromNetwork = false;
    }

    /** Sets the state on the service and its playlist and broadcasts STATE_CHANGED. */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.setPlayerState(newState);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // An unchanged text makes no broadcast, so restarting the same track sends no
        // NOW_PLAYING_TEXT_CHANGED.
        if (text.equals(nowPlayingText)) {
            return;
        }
        nowPlayingText = text;
        if (nowPlayingUpdates) {
            Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcast(intent);
        }
    }

    /** Sends to this app's receivers only, in category DEFAULT as their filters ask. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
