/*
 * A list adapter that reads rows straight from a Playlist, so it holds no copy of the tracks.
 * Counts, items and the bold current-row flag are all looked up at bind time. A change to the
 * playlist's index shows only when the list is redrawn, which setPlaylist triggers through
 * notifyDataSetChanged.
 */
package com.quaredex.lagunikeardila;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a list. Each row is inflated from the given layout and binds
 * @android:id/text1 to the track title (the URI when there is no title) and @android:id/text2 to
 * the description (hidden when empty). The current track's title is bold, so the highlight
 * follows the playlist's index when the list is redrawn.
 */
class PlaylistAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int rowLayout;
    /**
     * Not final so setPlaylist can replace it. With null, the list shows no rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist (or none) and redraws the list.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call the list would keep showing the old playlist's rows until something
        // else redrew it.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    /**
     * The AudioItem at position, null outside the playlist.
     */
    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since tracks carry no numeric id here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every field below is set on each bind and nothing from the
        // previous row is left behind.
        final View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        final AudioItem item = playlist != null ? playlist.getItem(position) : null;
        final TextView titleView = (TextView) row.findViewById(android.R.id.text1);
        final TextView descriptionView = (TextView) row.findViewById(android.R.id.text2);
        // A row layout may lack either text view. The null checks let such a layout bind only what
        // it has.
        if (titleView != null) {
            String title = item != null ? item.getTitle() : "";
            // A track with an empty title but a URI shows the URI, so no row is left blank.
            if (title.length() == 0 && item != null && item.getUri() != null) {
                title = item.getUri();
            }
            titleView.setText(title);
            final boolean current = playlist != null && playlist.isCurrentIndex(position);
            // The typeface is set on every bind, NORMAL included, so a recycled row that was once
            // current does not stay bold.
            titleView.setTypeface(Typeface.DEFAULT, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (descriptionView != null) {
            final String description = item != null ? item.getDescription() : "";
            descriptionView.setText(description);
            // GONE rather than INVISIBLE, so a row without a description takes no space for it.
            descriptionView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        return row;
    }
}
