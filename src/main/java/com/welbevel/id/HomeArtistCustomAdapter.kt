/*
 * Shows a list of artists in a RecyclerView, one row per entry in the given list. Each row has a
 * name, a rounded picture, and a click that opens that artist through HelperActivity.showArtist.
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

class HomeArtistCustomAdapter(val artists: ArrayList<Artist>) : RecyclerView.Adapter<HomeArtistCustomAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemArtistHome = itemView.findViewById<LinearLayout>(R.id.itemArtistHome)
        val itemArtistHomeImage = itemView.findViewById<RoundedImageView>(R.id.itemArtistHomeImage)
        val itemArtistHomeName = itemView.findViewById<TextView>(R.id.itemArtistHomeName)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemArtistHomeName?.text = artists[position].artist
        // Only an empty string counts as no picture, and in that case the preloader drawable is
        // shown instead of a Picasso load.
        if(artists[position].picture != "") {

            // fit() sizes the image to the view's measured bounds, and centerCrop() fills those
            // bounds without distortion.
            Picasso.with(holder.itemArtistHomeImage.context)
                .load(artists[position].picture)
                .fit()
                .centerCrop()
                .into(holder.itemArtistHomeImage)

        } else {

            holder.itemArtistHomeImage.setImageDrawable(AppCompatResources.getDrawable(holder.itemArtistHomeImage.context, R.drawable.ic_preloader))

        }

        holder.itemArtistHome?.setOnClickListener {
            holder.itemArtistHome.context.let {
                HelperActivity.showArtist(it, artists[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself, and parent is passed
        // so the item layout's params still apply.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_artist_home, parent, false))
    }

    override fun getItemCount(): Int {
        return artists.size
    }
}
