/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the current
 * playlist on every call, so setPlaylist only swaps the reference and asks for a full rebind. Each
 * row's click and context-menu listeners are attached once, when its holder is created, and they
 * look up the holder's position only when the event happens. A recycled row therefore reports the
 * position it shows now. The highlight colour is resolved from resources once, in the constructor,
 * and reused for every bind.
 */
package com.velnevio.musikindieindonesia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a RecyclerView, one row layout per screen (TextViews title_text and
 * description_text). The current track's row is highlighted. A tap on a row reports its position
 * to the ItemClickListener; a long press opens a context menu filled by the ContextMenuCreator.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the two TextViews so a bind needs no lookups; either one is null when the row layout
     * lacks that id, which onBindViewHolder checks.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView descriptionText;

        RowHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title_text);
            descriptionText = itemView.findViewById(R.id.description_text);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    private final int currentRowColor;
    /**
     * Not final, because setPlaylist replaces it; null stands for no playlist and gives zero rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.currentRowColor = ContextCompat.getColor(context, R.color.playlist_row_current);
    }

    /**
     * Shows another playlist (or none, when null).
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The row count and the contents may all differ, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null for a bad position or no playlist.
     */
    Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(rowLayout, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is
                    // being removed or before its position is laid out, and that value reaches the
                    // listener unchanged.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuCreator != null) {
                    menuCreator.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist == null ? null : playlist.getItem(position);
        String title = item == null ? null : item.title;
        String description = item == null ? null : item.description;
        // The bold face and the background are set on every bind, for the current row and the
        // others alike, because a recycled holder still carries the look of the row it showed
        // before.
        boolean current = playlist != null && playlist.isCurrentIndex(position);

        if (holder.titleText != null) {
            holder.titleText.setText(title);
            holder.titleText.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.descriptionText != null) {
            holder.descriptionText.setText(description);
            // An empty or null description is hidden with GONE, so the row collapses to the title
            // instead of keeping a blank line.
            holder.descriptionText.setVisibility(description == null || description.length() == 0
                    ? View.GONE : View.VISIBLE);
        }
        holder.itemView.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
    }
}
