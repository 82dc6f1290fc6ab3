/*
 * Turns a list of collection items into song rows for a RecyclerView. onCreateViewHolder inflates
 * the row layout, ViewHolder looks up its child views, and onBindViewHolder fills in the text,
 * thumbnail and counts for one position. Each click listener builds a Song from the item and
 * passes it to HelperActivity, HelperPlaylist or HelperYoutube. The heart icon's state comes from
 * asynchronous HelperCollection callbacks. A tap changes the icon before the love or unlove
 * request finishes, and changes it back if the request reports failure.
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
 * items is the live backing list: getItemCount reports its size and every binding and click
 * handler reads it by position.
 */
class LovedAdapter(val items: ArrayList<CollectionItem>) : RecyclerView.Adapter<LovedAdapter.ViewHolder>() {

    /**
     * Each view is nullable because findViewById returns null when the layout lacks that id; later
     * code uses ?. for views it can skip and !! for views it treats as required.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemSongHome: LinearLayout? = view.findViewById(R.id.itemSongHome)
        val itemSongHomeTitle: TextView? = view.findViewById(R.id.itemSongHomeTitle)
        val itemSongHomeArtist: TextView? = view.findViewById(R.id.itemSongHomeArtist)
        val itemSongHomeImage: RoundedImageView? = view.findViewById(R.id.itemSongHomeImage)
        val lyricLoveIcon: ImageView? = view.findViewById(R.id.lyricLoveIcon)
        val itemLikeCount: TextView? = view.findViewById(R.id.itemLikeCount)
        val itemViewCount: TextView? = view.findViewById(R.id.itemViewCount)
        val lyricQueueIcon: ImageView? = view.findViewById(R.id.lyricQueueIcon)
        val lyricPlayIcon: ImageView? = view.findViewById(R.id.lyricPlayIcon)
    }

    /**
     * SRC_IN keeps the drawable's shape but paints it entirely in the filter colour, so the filled
     * heart takes the highlight tint whatever its own colour is.
     */
    fun setLove(holder: ViewHolder) {
        holder.lyricLoveIcon!!.setImageResource(R.drawable.ic_favorite_black_24dp)
        holder.lyricLoveIcon!!.setColorFilter(Color.parseColor("#FF7043"), PorterDuff.Mode.SRC_IN)
    }

    /**
     * This is the inverse of setLove, and the click handler uses the pair for the early icon
     * change and for changing it back.
     */
    fun setUnlove(holder: ViewHolder) {
        holder.lyricLoveIcon!!.setImageResource(R.drawable.ic_favorite_border_black_24dp)
        holder.lyricLoveIcon!!.setColorFilter(Color.parseColor("#6F6F6F"), PorterDuff.Mode.SRC_IN)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the layout's params are resolved against it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_song_home, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemSongHomeTitle?.text = items[position].item_info.title
        holder.itemSongHomeArtist?.text = items[position].item_info.artist
        // An empty embed id means there is no video, so no thumbnail is requested; otherwise the
        // id is placed between a fixed image host prefix and a high-quality thumbnail file name.
        if (items[position].item_info.youtube_embed != "") {
            val urlImg = "https://i.ytimg.com/vi/" + items[position].item_info.youtube_embed + "/hqdefault.jpg"
            // fit() delays loading until the image view has been measured, and centerCrop() then
            // fills it without distortion.
            Picasso.with(holder.itemSongHomeImage!!.context)
                .load(urlImg)
                .fit()
                .centerCrop()
                .into(holder.itemSongHomeImage)
        } else {
            // A recycled holder would keep the previous row's thumbnail unless the placeholder is
            // set explicitly here.
            holder.itemSongHomeImage!!.setImageDrawable(
                AppCompatResources.getDrawable(holder.itemSongHomeImage!!.context, R.drawable.ic_preloader)
            )
        }
        holder.itemSongHome?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // The Song passed here uses an empty third argument and copies loved and views
                // from the item; the queue and play handlers build it the same way.
                HelperActivity.showLyric(holder.itemSongHome?.context!!,
                    Song(
                        items[position].item_id,
                        items[position].item_info.title,
                        "",
                        items[position].item_info.artist,
                        items[position].item_info.youtube_embed,
                        items[position].item_info.loved,
                        items[position].item_info.views
                    )
                )
            }
        })

        // Toggles the loved state, reverting the icon if the request fails
        holder.lyricLoveIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // isLoved hands back a non-null value only when the item is already loved, and
                // that value is what unLove needs to remove it.
                HelperCollection.isLoved(holder.lyricPlayIcon?.context!!, items[position].item_id) { loved ->
                    loved?.let { lv ->
                        setUnlove(holder)
                        HelperCollection.unLove(holder.lyricPlayIcon?.context!!, lv) { unloved ->
                            if (!unloved){
                                setLove(holder)
                            }
                        }
                    } ?: run {
                        setLove(holder)
                        // The label joins artist and title, so artist "A" with title "B" is sent
                        // as "A - B", together with the fixed type "lyric", the id and the slug.
                        HelperCollection.love(
                            holder.lyricPlayIcon?.context!!,
                            "lyric",
                            items[position].item_id,
                            "${items[position].item_info.artist} - ${items[position].item_info.title}",
                            items[position].item_slug
                        ) { loved ->
                            if (!loved) {
                                setUnlove(holder)
                            }
                        }
                    }
                }
            }
        })
        // This sets the starting icon on every bind, and the icon changes only when this callback
        // returns.
        HelperCollection.isLoved(holder.lyricPlayIcon?.context!!, items[position].item_id) { loved ->
            loved?.let { setLove(holder) } ?: setUnlove(holder)
        }

        // The count comes first and a localized suffix follows it, so 12 loves shows as "12 " plus
        // the loved_count string.
        holder.itemLikeCount!!.text = "${items[position].item_info.loved} ${holder.itemSongHome!!.context.resources.getString(R.string.loved_count)}"
        holder.itemViewCount!!.text = "${items[position].item_info.views} ${holder.itemViewCount!!.context.resources.getString(R.string.view_count)}"

        holder.lyricQueueIcon?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // The toast appears before the song is added to the end of the playlist, whatever
                // the result of that call.
                Toast.makeText(holder.itemSongHome?.context!!, "${items[position].item_info.title} video added to playlist", Toast.LENGTH_SHORT).show()
                HelperPlaylist.addToEnd(
                    holder.itemSongHome?.context!!,
                    Song(
                        items[position].item_id,
                        items[position].item_info.title,
                        "",
                        items[position].item_info.artist,
                        items[position].item_info.youtube_embed,
                        items[position].item_info.loved,
                        items[position].item_info.views
                    )
                )
            }
        })

        holder.lyricPlayIcon?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // Play skips the playlist and passes the same Song straight to the YouTube helper.
                HelperYoutube.playVideoDirect(
                    holder.itemSongHome?.context!!,
                    Song(
                        items[position].item_id,
                        items[position].item_info.title,
                        "",
                        items[position].item_info.artist,
                        items[position].item_info.youtube_embed,
                        items[position].item_info.loved,
                        items[position].item_info.views
                        )
                )
            }
        })
    }

    override fun getItemCount(): Int = items.size
}
