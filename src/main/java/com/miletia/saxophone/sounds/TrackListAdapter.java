/*
 * Binds each playlist entry to an audio_track_row showing its title, and marks the current index
 * with bold text and the current_track background. Row taps and context-menu requests pass the
 * holder's adapter position as it stands at the time of the event, so they follow inserts and
 * removals without a rebind. setPlaylist swaps the backing list and redraws every row.
 */
package com.miletia.saxophone.sounds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's tracks, one title a row, with the current track marked. A tap selects the
 * track; a long press opens the context menu that the provider fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

	public interface OnTrackSelectedListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuProvider {
		void populateContextMenu(ContextMenu contextMenu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;

		ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.track_row_title);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener trackSelectedListener;
	private final ContextMenuProvider contextMenuProvider;
	private final int currentColor;
	/**
	 * When this is null there are no rows: getItemCount returns 0 and getItem returns null.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
							ContextMenuProvider contextMenuProvider, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.trackSelectedListener = trackSelectedListener;
		this.contextMenuProvider = contextMenuProvider;
		this.currentColor = ContextCompat.getColor(context, R.color.current_track);
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Returns null rather than throwing when no playlist is set or the position is out of range.
	 */
	public AudioItem getItem(int position) {
		return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RecyclerView gives NO_POSITION (-1) for a row that is being removed, and the
				// listener receives it unchanged.
				trackSelectedListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuProvider.populateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// An item with a null or empty title shows its uri instead, and a missing item shows an
		// empty row.
		String title = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
		holder.title.setText(title);
		// The playlist is non-null here, because rows exist only when getItemCount found one.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Other rows are reset to 0 (transparent) because holders are recycled and may still carry
		// the highlight from an earlier position.
		holder.itemView.setBackgroundColor(current ? currentColor : 0);
	}
}
