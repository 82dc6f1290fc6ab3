/*
 * Groups a search's matching songs and artists, each list filled by Gson from the JSON keys
 * "songs" and "artists".
 */
package com.welbevel.id

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

data class SearchResult(
    @SerializedName("songs")
    var songs: ArrayList<Song>,
    @SerializedName("artists")
    val artists: ArrayList<Artist>
) : Serializable
