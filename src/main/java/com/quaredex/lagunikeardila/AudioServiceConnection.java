package com.quaredex.lagunikeardila;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    
    final Audio138198 audio;
    
    AudioServiceConnection(Audio138198 audio) {
        this.audio = audio;
    }

    /**
     * Stores the bound service and reconciles playlists. An empty service takes the activity's
     * playlist. An equal one replaces the activity's copy and the adapter's, so all three share
     * one object. In any other case neither playlist is replaced.
     */
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {

        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceBound = true;

        audio.updateSeekBar();

        // A service that is already paused makes the current time blink at once.
        if (audio.audioService.getPlayerState() == PlayerState.Paused) {
            audio.startTimeBlink();
        }

        if (audio.playlist != null && audio.audioService != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                // add activity song list to service
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setNowPlayingUpdates(Audio138198.getNowPlayingUpdates());
                
            } else if (audio.playlist.isSamePlaylist(servicePlaylist)) {

                // use service song list for activity
                audio.playlist = servicePlaylist;
                audio.audioService.refresh();
                audio.audioService.setNowPlayingUpdates(Audio138198.getNowPlayingUpdates());
                PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // When pendingRestore is set, the service playlist is synced before the list playlist.
            if (audio.pendingRestore) {
                audio.syncServicePlaylist(audio.playlist);
                audio.updateList(audio.getListView());
            }
        }

        // The shuffle and repeat indicators are set last, after the service reference and playlists
        // are in place, even when the playlist is null.
        audio.updateModeIndicators();

        // With both services bound, the cache entries can take the player's state.
        audio.runCacheSync();
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
        
        // Only the bound flag is cleared. audioService keeps its last reference.
        audio.serviceBound = false;
    }
}
