/*
 * Gson maps the home endpoint's three JSON lists into this class, and Serializable lets it travel
 * in intents or bundles.
 */
package com.welbevel.id

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class HomeData(@SerializedName("top_artists") val top_artists: ArrayList<Artist>, @SerializedName("top_songs") var top_songs: ArrayList<Song>, @SerializedName("top_search") var top_search: ArrayList<Search>) : Serializable
