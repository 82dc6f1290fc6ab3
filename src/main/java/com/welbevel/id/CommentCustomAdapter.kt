/*
 * Shows a list of comments in a RecyclerView. onCreateViewHolder inflates comment_item, and the
 * ViewHolder looks up its four views once. onBindViewHolder then fills in the text, author name
 * and time, and passes the avatar to imageLoader, which also runs when a row is recycled. The
 * adapter only reads the list it was given, so whoever changes that list must call a notify method
 * afterwards.
 */
package com.welbevel.id

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat

class CommentCustomAdapter(val comments: ArrayList<Comment>) : RecyclerView.Adapter<CommentCustomAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: CommentCustomAdapter.ViewHolder, position: Int) {
        holder?.commentText?.text = comments.get(position).comment
        val name = comments.get(position).user_app.name
        // Only an exact empty string gets the fallback label; a name made of spaces is shown as it
        // is.
        holder?.commentName?.text = if (name != "" ) name else "Music Lover"
        // Formats as two-digit day/month/year followed by 24-hour time, using the device's default
        // locale and time zone.
        holder?.commentTime?.text = SimpleDateFormat("dd/MM/yy HH:mm").format(comments.get(position).created_at)
        imageLoader(holder, holder.layoutPosition)
    }

    fun imageLoader(holder: CommentCustomAdapter.ViewHolder, position: Int) {
        // A non-empty picture URL is loaded directly, and Picasso shows the person-pin drawable
        // until the image arrives.
        if (comments.get(position).user_app.picture != ""){
            Picasso.with(holder.commentImage.context)
                    .load( comments.get(position).user_app.picture )
                    .placeholder(R.drawable.ic_person_pin_black_24dp).into(holder.commentImage)
        } else {
            // No picture set: use a generated avatar keyed by the position
            Picasso.with(holder.commentImage.context)
                    .load( "https://api.adorable.io/avatars/"+position.toString() )
                    .placeholder(R.drawable.ic_person_pin_black_24dp).into(holder.commentImage)
        }
    }

    override fun onViewRecycled(holder: CommentCustomAdapter.ViewHolder) {
        imageLoader(holder, holder.layoutPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentCustomAdapter.ViewHolder {
        val v = LayoutInflater.from(parent?.context).inflate(R.layout.comment_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val commentText = itemView.findViewById(R.id.commentText) as TextView
        val commentTime = itemView.findViewById(R.id.commentTime) as TextView
        val commentName = itemView.findViewById(R.id.commentName) as TextView
        val commentImage= itemView.findViewById(R.id.commentImage) as CircleImageView
    }

}
