/*
 * Lists feed entries given as loosely typed maps and opens the matching screen on tap.
 * onBindViewHolder sets the title, then imageLoader sets the country flag and attaches a click
 * listener that checks content_type. Artist entries go to HelperActivity.showArtist, and all
 * others are parsed as songs and go to HelperActivity.showLyric. Every value is read with
 * get(...).toString().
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

import androidx.recyclerview.widget.RecyclerView

import com.blongho.country_data.World

/**
 * Keys are read by name and never checked; a missing key gives null, whose toString() is the text
 * "null".
 */
class FeedCustomAdapter(val feeds: ArrayList<Map<*, *>>) : RecyclerView.Adapter<FeedCustomAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder?.title?.let {
            val feed = feeds.get(position)
            it.text = feed.get("content_title").toString()
        }

        imageLoader(holder, holder.layoutPosition)

    }

    fun imageLoader(holder: ViewHolder, position: Int) {
        val feed = feeds.get(position)

        val country = feed.get("country").toString()
        if (country != ""){
            // The country value is passed to World.getFlagOf, and its result is used as a drawable
            // resource id.
            val flagId: Int = World.getFlagOf(country)
            holder.countryFlag.setImageResource(flagId)
            // A reused row may still carry the green tint of a row without a country.
            holder.countryFlag.clearColorFilter()
        } else {
            holder.countryFlag.setColorFilter(Color.parseColor("#8BC34A"), PorterDuff.Mode.SRC_IN);
        }

        // The listener reads feeds again at click time using the bound position. Each bind
        // replaces the previous listener, so a reused row opens its current entry.
        holder.itemFeed.setOnClickListener {
            val feed = feeds.get(position)
            if (feed.get("content_type").toString() == "artist"){
                // Artist entries need only the id, title and slug; the fourth Artist argument is
                // passed empty.
                HelperActivity.showArtist(
                        holder.itemFeed.context,
                        Artist(
                                feeds.get(position).get("content_id").toString(),
                                feeds.get(position).get("content_title").toString(),
                                feeds.get(position).get("content_slug").toString(),
                                ""
                        )
                )
            } else {
                // Song titles come as "<artist> - <title>"
                val title = feeds.get(position).get("content_title").toString().split(" - ", limit = 2)
                // split breaks at the first " - " only, so "Jay-Z - Blue" gives artist "Jay-Z" and
                // title "Blue". A title without " - " throws.
                // loved and views must be integer text for toInt().
                HelperActivity.showLyric(
                        holder.itemFeed.context,
                        Song(
                                feeds.get(position).get("content_id").toString(),
                                title.get(1).trim(),
                                feeds.get(position).get("content_slug").toString(),
                                title.get(0).trim(),
                                "",
                                feeds.get(position).get("loved").toString().toInt(),
                                feeds.get(position).get("views").toString().toInt()
                        )
                )

            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Rows are inflated without attaching to parent, because RecyclerView attaches them
        // itself.
        val v = LayoutInflater.from(parent?.context).inflate(R.layout.item_feed, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return feeds.size
    }

    /**
     * Looks up the row layout, title and flag views once per inflated row, so binding does not
     * need findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemFeed = itemView.findViewById(R.id.itemFeed) as LinearLayout
        val title = itemView.findViewById(R.id.title) as TextView
        val countryFlag = itemView.findViewById(R.id.countryFlag) as ImageView
    }
}
