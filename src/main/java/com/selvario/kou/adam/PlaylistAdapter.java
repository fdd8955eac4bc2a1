package com.selvario.kou.adam;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist, one per track with its title and description; the current track's title is
 * bold. A tap goes to the TrackClickListener, a long press opens the screen's context menu for the
 * row through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

   /**
    * Gets the row's adapter position, which can be RecyclerView.NO_POSITION if the tap lands after
    * a data change and before the next layout.
    */
   public interface TrackClickListener {
      void onTrackClick(int position);
   }

   public interface ContextMenuListener {
      /** Fills the context menu of the row at position; item ids are the row position. */
      void onCreateTrackContextMenu(ContextMenu menu, int position);
   }

   private final AndromoActivity activity;
   private final TrackClickListener clickListener;
   private final ContextMenuListener menuListener;
   private final int rowLayoutRes;
   private Playlist playlist;

   public PlaylistAdapter(AndromoActivity activity, TrackClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
      this.activity = activity;
      this.clickListener = clickListener;
      this.menuListener = menuListener;
      this.playlist = playlist;
      this.rowLayoutRes = rowLayoutRes;
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
      // A new playlist can differ in size and current track, so every row is rebound rather than
      // reporting finer changes.
      notifyDataSetChanged();
   }

   /** The track at position, null when there is none. */
   public AudioItem getItem(int position) {
      if (playlist == null || !playlist.isValidIndex(position)) {
         return null;
      }
      return playlist.getItem(position);
   }

   @Override
   public int getItemCount() {
      // A null playlist shows as an empty list.
      return playlist != null ? playlist.size() : 0;
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // attachToRoot is false because RecyclerView attaches the row itself; parent is passed only
      // for its layout params.
      return new RowHolder(LayoutInflater.from(activity).inflate(rowLayoutRes, parent, false));
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      RowHolder row = (RowHolder) holder;
      // No null or index check is needed: a null playlist gives a count of 0, so binding never
      // happens, and RecyclerView only binds positions below getItemCount().
      AudioItem item = playlist.getItem(position);
      row.title.setText(item.title);
      // Both styles are set every time so that a recycled row never keeps the bold of a former
      // current track.
      row.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
      row.description.setText(item.description);
   }

   class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
      final TextView title;
      final TextView description;

      RowHolder(View view) {
         super(view);
         title = (TextView) view.findViewById(R.id.row_title);
         description = (TextView) view.findViewById(R.id.row_description);
         view.setOnClickListener(this);
         view.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View view) {
         // Reads the position at tap time, since the row may have moved since it was bound.
         clickListener.onTrackClick(getAdapterPosition());
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
         menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
      }
   }
}
