/*
 * Fills RecyclerView rows from a list of Song items with title, artist, thumbnail, like and view
 * counts, and wires taps to lyric display, love toggling, queueing and playback.
 * onCreateViewHolder inflates item_song_home, and ViewHolder looks up the row's views once.
 * onBindViewHolder then fills those views for a position. The heart icon is painted only through
 * setLove and setUnlove. Love state comes from HelperCollection.isLoved callbacks, and a tap
 * changes the icon before the love or unlove request reports back.
 */
package com.welbevel.id

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

/**
 * The songs list is read by index on every bind and inside the click handlers, and getItemCount
 * reports its size, so the adapter must be notified after the list changes.
 */
class HomeSongCustomAdapter(val songs: ArrayList<Song>) :
    RecyclerView.Adapter<HomeSongCustomAdapter.ViewHolder>() {

    /**
     * Holds the row's views so the findViewById lookups run once per inflated row, not on every
     * rebind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemSongHome = itemView.findViewById<LinearLayout>(R.id.itemSongHome)
        val itemSongHomeTitle = itemView.findViewById<TextView>(R.id.itemSongHomeTitle)
        val itemSongHomeArtist = itemView.findViewById<TextView>(R.id.itemSongHomeArtist)
        val itemSongHomeImage = itemView.findViewById<RoundedImageView>(R.id.itemSongHomeImage)
        val lyricLoveIcon = itemView.findViewById<ImageView>(R.id.lyricLoveIcon)
        val itemLikeCount = itemView.findViewById<TextView>(R.id.itemLikeCount)
        val itemViewCount = itemView.findViewById<TextView>(R.id.itemViewCount)
        val lyricQueueIcon = itemView.findViewById<ImageView>(R.id.lyricQueueIcon)
        val lyricPlayIcon = itemView.findViewById<ImageView>(R.id.lyricPlayIcon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeSongCustomAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val songView = inflater.inflate(R.layout.item_song_home, parent, false)

        // Return a new holder instance
        return ViewHolder(songView)
    }

    /**
     * A recycled holder keeps its old listeners, text colour, image and icon until they are
     * overwritten. For that reason each branch below sets a value for every view it touches.
     */
    override fun onBindViewHolder(holder: HomeSongCustomAdapter.ViewHolder, position: Int) {
        holder.itemSongHomeTitle?.text = songs[position].title
        holder.itemSongHomeArtist?.text = songs[position].artist

        // highlight songs already in the history
        val history = HelperData.fetchOneHistory(holder.itemSongHomeImage.context, songs[position].song_id)
        if (history != null) {
            holder.itemSongHomeTitle?.setTextColor(Color.parseColor("#666eff"))
        } else {
            // A reused holder may still show the highlight; this is the title's own colour.
            holder.itemSongHomeTitle?.setTextColor(Color.parseColor("#212121"))
        }

        // An empty youtube_embed means there is no thumbnail. The preloader drawable is then set
        // so a reused row does not keep the previous song's image.
        if (songs[position].youtube_embed != "") {

            // The thumbnail address is the embed id placed between a fixed prefix and the
            // hqdefault.jpg suffix.
            val url = "https://i.ytimg.com/vi/" + songs[position].youtube_embed + "/hqdefault.jpg"
            Picasso.with(holder.itemSongHomeImage.context).load(url).fit().centerCrop().into(holder.itemSongHomeImage)
        } else {
            holder.itemSongHomeImage.setImageDrawable(AppCompatResources.getDrawable(holder.itemSongHomeImage.context, R.drawable.ic_preloader))
        }

        // listener onClick item
        holder.itemSongHome?.setOnClickListener {

            HelperActivity.showLyric(holder.itemSongHome.context, songs[position])
        }

        // listener onClick love
        holder.lyricLoveIcon?.setOnClickListener{
            // The stored love state is fetched again at tap time rather than read from the icon. A
            // non-null result is the existing love record, and it is the value passed to unLove.
            HelperCollection.isLoved(holder.lyricPlayIcon.context, songs[position].song_id){ love ->

                if (love != null){

                    // update the icon first, revert it if the request fails
                    setUnlove(holder)
                    HelperCollection.unLove(holder.lyricPlayIcon.context, love){ status ->

                        if (!status) setLove(holder)
                    }
                } else {

                    setLove(holder)
                    // The record is saved with the type "lyric", a label of artist, " - " and
                    // title (artist "A" and title "B" give "A - B"), and the song's slug. A false
                    // status puts the icon back to its previous state.
                    HelperCollection.love(holder.lyricPlayIcon.context, "lyric",
                            songs[position].song_id, songs[position].artist + " - " + songs[position].title,
                            songs[position].slug){ status ->
                        if (!status) setUnlove(holder)
                    }
                }
            }
        }

        // check love status
        HelperCollection.isLoved(holder.lyricPlayIcon.context, songs[position].song_id) { love ->

            if (love != null){

                // Both branches repaint the icon, so a recycled row does not keep the previous
                // song's heart.
                setLove(holder)
            } else {

                setUnlove(holder)
            }
        }

        // set like count
        holder.itemLikeCount.text = songs[position].loved.toString() + " " + holder.itemSongHome.context.resources.getString(R.string.loved_count)

        // set view count
        holder.itemViewCount.text = songs[position].views.toString() + " " + holder.itemViewCount.context.resources.getString(R.string.view_count)

        // listener onClick add to queue
        holder.lyricQueueIcon?.setOnClickListener{

            Toast.makeText(holder.itemSongHome.context, songs[position].title + " video added to playlist", Toast.LENGTH_SHORT).show()
            HelperPlaylist.addToEnd(holder.itemSongHome.context, songs[position])
        }

        // listener onClick play video
        holder.lyricPlayIcon?.setOnClickListener{

            HelperYoutube.playVideoDirect(holder.itemSongHome.context, songs[position])
        }
    }

    /**
     * SRC_IN keeps the drawable's shape but replaces its colour with the tint. setUnlove mirrors
     * this with the outline icon and a grey tint.
     */
    fun setLove(holder: ViewHolder){

        holder.lyricLoveIcon.setImageResource(R.drawable.ic_favorite_black_24dp)
        holder.lyricLoveIcon.setColorFilter(Color.parseColor("#FF7043"), PorterDuff.Mode.SRC_IN)
    }

    fun setUnlove(holder: ViewHolder){

        holder.lyricLoveIcon.setImageResource(R.drawable.ic_favorite_border_black_24dp)
        holder.lyricLoveIcon.setColorFilter(Color.parseColor("#6F6F6F"), PorterDuff.Mode.SRC_IN)
    }

    /**
     * The row count equals the list size, so an empty list shows no rows.
     */
    override fun getItemCount(): Int {
        return songs.size
    }
}
