/*
 * Applies the results of Audio138181_PlaylistManager requests to an Audio138181 screen. A loaded
 * or expanded playlist is read from the manager's static current playlist, given the repeat and
 * shuffle modes stored in preferences, installed on the screen and its list, and handed to the
 * audio service when the service held the screen's previous playlist or none at all. A playlist
 * that couldn't be loaded is rebuilt through expandPlaylist. A finished expansion, or an expansion
 * error, hides the refresh spinner.
 */
package com.quaredex.lagunikeardila;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio138181$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio138181 activity;

    public Audio138181$PlaylistManagerReceiver(Audio138181 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        RepeatMode repeatMode;
        PlaybackOrder playbackOrder;
        boolean isCurrent;
        if ("com.quaredex.lagunikeardila.Audio138181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it compares the service's playlist
            // with the screen's previous one. It stays true when the bound service has no playlist
            // and is false while the service is unbound, which keeps audioService non-null
            // wherever isCurrent is true below.
            isCurrent = true;
            if (this.activity.audioService != null) {
                if (this.activity.audioService.getPlaylist() != null) {
                    isCurrent = this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist);
                }
            } else {
                isCurrent = false;
            }
            // The stored modes are read first and written into the new playlist, so they override
            // whatever the loaded playlist carried.
            repeatMode = this.activity.getRepeatMode();
            playbackOrder = this.activity.getShuffleMode();
            Playlist playlist = Audio138181_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaybackOrder(playbackOrder);
                this.activity.applyPlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.updateShuffleIcon(this.activity.getShuffleMode());
                this.activity.updateRepeatIcon(this.activity.getRepeatMode());
                // The reloaded playlist is saved straight back, now carrying the modes just
                // applied.
                this.activity.savePlaylist();
                if (isCurrent) {
                    // Set again after applyPlaylist, because applyPlaylist can return without
                    // handing anything over.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }

                this.activity.updateSeekBar();

                // updateSeekBar doesn't restart the ticker that the Paused state uses, so it is
                // restarted here for a paused player on this playlist.
                if (this.activity.audioService != null && this.activity.isPlayingThisPlaylist()
                        && this.activity.audioService.getPlayerState() == PlayerState.Paused) {
                    if (this.activity.progressTicker != null) {
                        this.activity.progressTicker.start();
                    }
                }
            }
        } else if ("com.quaredex.lagunikeardila.Audio138181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist is available, so the playlist is rebuilt from the track resource
            // arrays.
            this.activity.expandPlaylist();
        } else if ("com.quaredex.lagunikeardila.Audio138181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            isCurrent = true;
            if (this.activity.audioService != null) {
                if (this.activity.audioService.getPlaylist() != null) {
                    isCurrent = this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist);
                }
            } else {
                isCurrent = false;
            }
            repeatMode = this.activity.getRepeatMode();
            playbackOrder = this.activity.getShuffleMode();
            // Same steps as PLAYLIST_LOADED except that nothing is saved here and the seek bar
            // isn't updated.
            Playlist loadedPlaylist = Audio138181_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaybackOrder(playbackOrder);
                this.activity.applyPlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.updateShuffleIcon(this.activity.getShuffleMode());
                this.activity.updateRepeatIcon(this.activity.getRepeatMode());
                if (isCurrent) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }
            // Runs even when the manager holds no playlist, so the spinner never stays up after an
            // expansion.
            this.activity.hideRefreshProgress();
        } else if ("com.quaredex.lagunikeardila.Audio138181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.quaredex.lagunikeardila.Audio138181.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.quaredex.lagunikeardila.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                PlaylistStatus status;
                // valueOf throws for a status name PlaylistStatus lacks. Only ERROR_EXPANDING
                // acts, hiding the spinner that expandPlaylist started; other statuses leave the
                // screen as it is.
                status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING: {
                        this.activity.hideRefreshProgress();
                        break;
                    }
                    default:
                        break;
                }

            }
        }
    }
}
