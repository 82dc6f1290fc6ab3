/*
 * Binds a list of Song objects to RecyclerView rows inflated from item_song_artist, showing the
 * title and a video thumbnail. The artist line is hidden on every row, and tapping a row opens
 * that song's lyric through HelperActivity.showLyric.
 */
package com.welbevel.id

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

class ArtistSongCustomAdapter(val songs: ArrayList<Song>) : RecyclerView.Adapter<ArtistSongCustomAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder?.itemSongHomeTitle?.text = songs[position].title
        // Set to GONE on every bind so the artist line never takes up space in these rows.
        holder?.itemSongHomeArtist?.visibility = View.GONE

        // An empty youtube_embed falls back to the preloader drawable; any other value is treated
        // as a YouTube video id.
        when (songs[position].youtube_embed) {
            "" -> holder?.itemSongHomeImage?.setImageDrawable(
                AppCompatResources.getDrawable(
                    holder.itemSongHomeImage.context,
                    R.drawable.ic_preloader
                )
            )
            else -> {
                val thumb = "https://i.ytimg.com/vi/" + songs[position].youtube_embed + "/hqdefault.jpg"
                Picasso.with(holder.itemSongHomeImage.context)
                    .load(thumb)
                    .fit().centerCrop()
                    .into(holder.itemSongHomeImage)
            }
        }

        // The click uses the position captured at bind time to pick the song passed to showLyric.
        holder?.itemSongHome?.setOnClickListener {
            HelperActivity.showLyric(holder.itemSongHome.context, songs[position])
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_song_artist,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return songs.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemSongHome = itemView.findViewById<LinearLayout>(R.id.itemSongHome)
        val itemSongHomeTitle = itemView.findViewById<TextView>(R.id.itemSongHomeTitle)
        val itemSongHomeArtist = itemView.findViewById<TextView>(R.id.itemSongHomeArtist)
        val itemSongHomeImage = itemView.findViewById<RoundedImageView>(R.id.itemSongHomeImage)
    }
}
