/*
 * Binds a list of Song to playlist rows and highlights the row whose song_id matches
 * "currentVideoId" in the "lyricPref" preferences. Tapping a row calls ActivityPlaylist.playAt.
 * The up and delete buttons change the list in place and save the whole list through
 * HelperPlaylist.setPlaylist; the open button shows the song's lyric. The list is the caller's own
 * ArrayList, so the caller sees every change. removeAll and replace swap all contents with range
 * notifications.
 */
package com.welbevel.id

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import java.util.Collections

/**
 * Playlist Adapter
 */
class PlaylistAdapter(val items: ArrayList<Song>) :
    RecyclerView.Adapter<PlaylistAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Every view except the picture uses a nullable cast, so rows without that view skip it
         * through ?. calls; a missing picture view throws.
         */
        val playlistItem = itemView.findViewById(R.id.playlistItem) as LinearLayout?
        val playlistItemTitle = itemView.findViewById(R.id.playlistItemTitle) as TextView?
        val playlistItemArtist = itemView.findViewById(R.id.playlistItemArtist) as TextView?
        val playlistItemPicture = itemView.findViewById(R.id.playlistItemPicture) as RoundedImageView
        val playlistItemUp = itemView.findViewById(R.id.playlistItemUp) as ImageView?
        val playlistItemDelete = itemView.findViewById(R.id.playlistItemDelete) as ImageView?
        val playlistItemOpen = itemView.findViewById(R.id.playlistItemOpen) as ImageView?
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Read on every bind, so a notify call after the playing song changes moves the highlight.
        var currentVideoId = holder.playlistItemPicture.context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE).getString("currentVideoId", "")

        holder.playlistItemTitle?.text = items[position].title
        holder.playlistItemArtist?.text = items[position].artist

        // Songs with an embed id get their YouTube thumbnail, fitted and center-cropped; the
        // others show the preloader drawable.
        if (items[position].youtube_embed != "") {
            val picture = "https://i.ytimg.com/vi/${items[position].youtube_embed}/hqdefault.jpg"
            Picasso.with(holder.playlistItemPicture.context).load(picture).fit().centerCrop().into(holder.playlistItemPicture)
        } else {
            holder.playlistItemPicture.setImageDrawable(
                AppCompatResources.getDrawable(
                    holder.playlistItemPicture.context,
                    R.drawable.ic_preloader
                )
            )
        }

        holder.playlistItem?.setOnClickListener {
            // The hosting context must be ActivityPlaylist or the cast throws; position is the
            // index this row had when it was last bound.
            var context = holder.playlistItemArtist?.context as ActivityPlaylist
            context.playAt(position)
        }

        // Matches on song_id, not on youtube_embed.
        if (currentVideoId == items[position].song_id) {
            holder.playlistItemTitle?.setTextColor(Color.parseColor("#ff4a03"))
            holder.playlistItemArtist?.setTextColor(Color.parseColor("#ff4a03"))
        } else {
            holder.playlistItemTitle?.setTextColor(Color.parseColor("#757575"))
            holder.playlistItemArtist?.setTextColor(Color.parseColor("#757575"))
        }

        // The button listeners live in their own method so that onViewRecycled can attach them
        // again.
        triggerViewDetail(holder, position)

    }

    override fun onViewRecycled(holder: ViewHolder) {
        // Attaches the listeners again using the holder's layoutPosition at recycle time.
        triggerViewDetail(holder, holder.layoutPosition)
    }

    /**
     * Action
     */
    fun triggerViewDetail(
        holder: ViewHolder,
        position: Int
    ) {
        val prefs = holder.playlistItemPicture.context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)

        holder.playlistItemUp?.setOnClickListener {
            // Up on the first row does nothing. For position 3, items 3 and 2 swap and a move from
            // 3 to 2 is notified. A range change starting at 2 follows, so the rows bind again and
            // their listeners pick up fresh positions.
            if (position != 0) {
                Collections.swap(items, position, position - 1);
                notifyItemMoved(position, position - 1);
                notifyItemRangeChanged(position - 1, position);
                // The whole list is saved after each move.
                HelperPlaylist.setPlaylist(holder.playlistItemArtist!!.context, items)
            }
        }

        holder.playlistItemDelete?.setOnClickListener {
            // Later rows shift down one index, so the range change from position to itemCount
            // binds them again with their new indices before the list is saved.
            items.removeAt(position)
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, itemCount)
            HelperPlaylist.setPlaylist(holder.playlistItemArtist!!.context, items)
            var context = holder.playlistItemArtist?.context as ActivityPlaylist
            // After a removal, ActivityPlaylist.setExpanded is called.
            context.setExpanded()
        }

        holder.playlistItemOpen?.setOnClickListener {
            // Opens the lyric screen for the song at this row's captured position.
            HelperActivity.showLyric(holder.playlistItemArtist!!.context, items[position])
        }

    }

    /**
     * Create view holder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_playlist_song, parent, false)
        return ViewHolder(v)
    }

    /**
     * Count of item
     */
    override fun getItemCount(): Int = items.size

    fun removeAll() {
        // The size is taken before clear so the removal notice covers every old row.
        val size = items.size
        items.clear()
        notifyItemRangeRemoved(0, size)
    }

    fun replace(newItem: ArrayList<Song>) {
        // For example, 5 old and 3 new songs notify the removal of rows 0 to 4, then the insertion
        // of 3 rows at 0.
        removeAll()
        items.addAll(newItem)
        notifyItemRangeInserted(0, newItem.size)
    }

}
