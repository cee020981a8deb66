/*
 * Turns AudioService broadcasts into updates of an Audio138181 screen's controls. Every action is
 * ignored unless the service holds the screen's playlist, so a screen showing some other playlist
 * keeps its controls as they are. STATE_CHANGED sets the buttons, seek bar, time, title and
 * progress ticker for the new player state and then redraws the list. POSITION_CHANGED moves the
 * seek bar and time, while NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the title. Apart from the
 * activity reference the receiver keeps no state; it only writes the activity's fields and calls
 * its methods.
 */
package com.quaredex.lagunikeardila;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio138181$AudioServiceReceiver extends BroadcastReceiver {
    final Audio138181 activity;

    public Audio138181$AudioServiceReceiver(Audio138181 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        String newState;
        PlayerState state;
        BaseAdapter adapter;
        int seekPos;
        action = intent.getAction();
        if (this.activity.isPlayingThisPlaylist()) {
            if ("com.quaredex.lagunikeardila.broadcast.STATE_CHANGED".equals(action)) {
                newState = intent.getStringExtra("com.quaredex.lagunikeardila.extra.STATE");
                intent.getIntExtra("com.quaredex.lagunikeardila.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name PlayerState lacks, and
                // NullPointerException when the STATE extra is missing.
                state = PlayerState.valueOf(newState);
                switch (state) {
                    // Paused starts the progress ticker. Playing, Stopped and Preparing stop it
                    // and force the current time view visible again, when both the ticker and the
                    // view exist.
                    case Paused: {
                        this.activity.updatePlayPauseButtons(false);

                        if (this.activity.progressTicker != null) {
                            this.activity.progressTicker.start();
                        }
                        break;
                    }

                    case Playing: {
                        // updateSeekBar runs before the buttons are set, fixing the range and
                        // position and posting the one-second refresh while playing.
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);

                        if (this.activity.progressTicker != null && this.activity.currentTimeView != null) {
                            this.activity.progressTicker.stop();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Stopped: {
                        // The seek bar is looked up again if onStop cleared it, so the reset to 0
                        // isn't skipped.
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        this.activity.updatePlayPauseButtons(false);

                        if (this.activity.progressTicker != null && this.activity.currentTimeView != null) {
                            this.activity.progressTicker.stop();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title other than the no_track text is blanked; the no_track text
                        // itself is left in place.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        // The now-playing text and the pause button are shown at once, before
                        // playback starts, and the position is reset to 0.
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);

                        if (this.activity.progressTicker != null && this.activity.currentTimeView != null) {
                            this.activity.progressTicker.stop();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        break;
                    }

                }

                // Redrawn after every state change, so rows built from the playlist show the new
                // state.
                adapter = (BaseAdapter)this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.quaredex.lagunikeardila.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // The same position feeds the bar and the formatted time; a missing extra
                    // gives 0, which shows "0:00".
                    seekPos = intent.getIntExtra("com.quaredex.lagunikeardila.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(seekPos);
                    this.activity.setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.quaredex.lagunikeardila.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.quaredex.lagunikeardila.extra.NOW_PLAYING_TEXT");

                String trackText;
                // Missing or empty text shows no_track. While the player is stopped, a title other
                // than no_track is blanked, as in the Stopped branch; otherwise the new text is
                // shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    trackText = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null && this.activity.audioService.getPlayerState() == PlayerState.Stopped
                        && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    trackText = "";
                } else {
                    trackText = nowPlaying;
                }
                this.activity.setTrackTitle(trackText);
            } else if ("com.quaredex.lagunikeardila.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.quaredex.lagunikeardila.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.quaredex.lagunikeardila.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it was.
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }

        }

    }
}
