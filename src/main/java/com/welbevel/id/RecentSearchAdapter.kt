/*
 * Shows each Search's keyword as a row and passes the tapped keyword to the caller's getSearch
 * callback, so the search itself runs outside the adapter. The keywords list is only read here, by
 * position.
 */
package com.welbevel.id

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * Recent search Adapter
 */
class RecentSearchAdapter(val keywords: ArrayList<Search>, val getSearch: (search: String) -> Unit) : RecyclerView.Adapter<RecentSearchAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemKeyword = itemView.findViewById(R.id.itemKeyword) as TextView?
        val itemSearchHistory = itemView.findViewById(R.id.itemSearchHistory) as LinearLayout?
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemKeyword?.text = keywords[position].keyword
        // The keyword is read from keywords[position] at tap time, so the callback gets whatever
        // keyword sits at that index then.
        holder.itemSearchHistory?.setOnClickListener {
            getSearch(keywords[position].keyword)
        }
    }

    /**
     * Create view holder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_search_history, parent, false)
        return ViewHolder(v)
    }

    /**
     * Count of item
     */
    override fun getItemCount(): Int = keywords.size

}
