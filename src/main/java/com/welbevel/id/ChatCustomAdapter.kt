/*
 * Shows chat messages, each a loosely typed map, as RecyclerView rows with message text, sender
 * name, a reformatted timestamp and an avatar. onBindViewHolder fills the text views and then
 * calls imageLoader. onViewRecycled also calls imageLoader, so an avatar request is issued both
 * when a row is bound and when it is recycled.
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

class ChatCustomAdapter(val chats: ArrayList<Map<*, *>>) : RecyclerView.Adapter<ChatCustomAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Values are read with toString(), so a missing key shows as the text null rather than
        // failing.
        holder?.chatMessage?.text = chats[position]["chat"].toString()
        val name = chats[position]["name"].toString()
        // Only an exactly empty name gets the Music Lover fallback.
        holder.chatName.text = (if (name == "") "Music Lover" else name)
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // created_at must match yyyy-MM-dd HH:mm:ss, or parse throws ParseException; the result is
        // then reprinted as day/month/two-digit year with hours and minutes.
        val date = inputFormat.parse(chats[position]["created_at"].toString())
        val outputFormat = SimpleDateFormat("dd/MM/yy HH:mm")
        holder?.chatTime?.text = outputFormat.format(date)
        imageLoader(holder, holder.layoutPosition)
    }

    /**
     * Picks the avatar URL from the picture field and shows a person-pin placeholder until the
     * image loads.
     */
    fun imageLoader(holder: ViewHolder, position: Int) {
        if (chats[position]["picture"].toString() != "") {
            Picasso.with(holder.chatMessage.context)
                .load(chats[position]["picture"].toString())
                .placeholder(R.drawable.ic_person_pin_black_24dp)
                .into(holder.chatImage)
        } else {
            // no picture set: use a generated avatar keyed by the position
            Picasso.with(holder.chatMessage.context)
                .load("https://api.adorable.io/avatars/" + position.toString())
                .placeholder(R.drawable.ic_person_pin_black_24dp)
                .into(holder.chatImage)
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        imageLoader(holder, holder.layoutPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.chat_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return chats.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val chatMessage = itemView.findViewById<TextView>(R.id.chatMessage)
        val chatTime = itemView.findViewById<TextView>(R.id.chatTime)
        val chatName = itemView.findViewById<TextView>(R.id.chatName)
        val chatImage = itemView.findViewById<CircleImageView>(R.id.chatImage)
    }
}
