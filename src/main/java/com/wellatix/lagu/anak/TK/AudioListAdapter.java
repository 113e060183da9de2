/*
 * Binds a Playlist to a RecyclerView. Each holder inflates rowLayout, and each bind fills its
 * three text views. Taps and context-menu creation are handed on as adapter positions to the two
 * listeners given at construction. Replacing the playlist or the cache through the setters redraws
 * every row with notifyDataSetChanged.
 */
package com.wellatix.lagu.anak.TK;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, from the screen's row layout: the title, the description, and
 * a state: the player's for the current track, the download cache's for the others. A tap plays
 * the track; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface AudioItemClickListener {
        void onItemClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending,
            // and that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final AudioItemClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Layout resource id inflated for each row. It must contain row_title, row_description and
     * row_state, or the holder's fields are null.
     */
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Null until setCacheLoader is called. While it is null, rows other than the current one show
     * an empty state.
     */
    private CacheLoader cache;

    public AudioListAdapter(Context context, AudioItemClickListener clickListener,
            TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The download cache whose states the rows show. */
    public void setCacheLoader(CacheLoader cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // playlist is used without a null check. When it is null, getItemCount is 0, so no row is
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Example: if position 2 is the current index, row 2 shows playbackState's name even when
        // the cache has an entry for its uri. Row 3 shows its cache state's name only when
        // contains(uri) is true.
        if (playlist.isCurrentIndex(position)) {
            holder.state.setText(playlist.playbackState.name());
        } else if (cache != null && cache.contains(item.uri)) {
            holder.state.setText(cache.getStatus(item.uri).name());
        } else {
            // The state is cleared here because holders are reused and would otherwise keep an
            // earlier row's state.
            holder.state.setText("");
        }
    }
}
