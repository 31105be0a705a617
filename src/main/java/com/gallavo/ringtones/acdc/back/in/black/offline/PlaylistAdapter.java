/*
 * Binds a Playlist to a RecyclerView, one row per track from a layout the caller chooses, with a
 * title, an optional description and a state icon. The playlist's current index and playerState
 * decide the bold text and the icon, so after either changes the rows must be rebound, for example
 * through setPlaylist. Each row's holder forwards taps and context-menu creation to the two
 * listeners together with its adapter position.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows: title and description, the current track in bold with an
 * icon of the player's state. A tap and a long press are handed to the screen with the row's
 * position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
			Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws all rows. Passing null empties the list, since getItemCount then returns 0.
		notifyDataSetChanged();
	}

	/** The track at position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = getItem(position);
		// playlist is non-null here: without one, getItemCount is 0 and no row is bound.
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// A null or empty description is GONE, so the title fills the row alone.
		holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
		AudioService.PlayerState state = playlist.playerState;
		// Only the current row shows an icon, and only while the player is not Stopped: Paused
		// shows the pause icon and any other state shows the play icon.
		if (current && state != AudioService.PlayerState.Stopped) {
			holder.state.setImageResource(state == AudioService.PlayerState.Paused
					? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not
			// they are current.
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * An inner class, so the holder can reach the adapter's two listeners.
	 */
	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			description = (TextView) row.findViewById(R.id.track_row_description);
			state = (ImageView) row.findViewById(R.id.track_row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the data is
			// changing, so the listener may receive -1.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The whole menu is left to the listener, which gets the same position as a tap would.
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
