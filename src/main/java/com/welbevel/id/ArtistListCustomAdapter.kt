/*
 * Binds a list of Artist objects to RecyclerView rows that show a name and a rounded picture.
 * onCreateViewHolder inflates item_artist_list, ViewHolder caches its views, and onBindViewHolder
 * fills them and wires a click that opens the artist through HelperActivity.showArtist.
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

class ArtistListCustomAdapter(val artists: ArrayList<Artist>) : RecyclerView.Adapter<ArtistListCustomAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder?.itemArtistListName?.text = artists[position].artist

        // An empty picture URL shows the local preloader drawable without asking Picasso for
        // anything; any other value is fetched, fitted to the view and center-cropped.
        when (artists[position].picture) {
            "" -> holder?.itemArtistListImage?.setImageDrawable(
                AppCompatResources.getDrawable(
                    holder.itemArtistListImage.context,
                    R.drawable.ic_preloader
                )
            )
            else -> Picasso.with(holder.itemArtistListImage.context)
                .load(artists[position].picture)
                .fit().centerCrop()
                .into(holder.itemArtistListImage)
        }

        // The listener captures position at bind time, so the artist opened is the one at that
        // index when the row was last bound.
        holder?.itemArtistList?.setOnClickListener {
            HelperActivity.showArtist(holder.itemArtistList.context, artists[position])
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_artist_list,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return artists.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemArtistList = itemView.findViewById<LinearLayout>(R.id.itemArtistList)
        val itemArtistListImage = itemView.findViewById<RoundedImageView>(R.id.itemArtistListImage)
        var itemArtistListName = itemView.findViewById<TextView>(R.id.itemArtistListName)
    }
}
