/*
 * One song as Gson maps it from snake_case JSON keys; artist, youtube_embed, loved and views are
 * var, so they can be reassigned after parsing.
 */
package com.welbevel.id

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Song (
    @SerializedName("song_id")
    val song_id: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("slug")
    val slug: String,
    @SerializedName("artist")
    var artist: String,
    @SerializedName("youtube_embed")
    var youtube_embed: String,
    @SerializedName("loved")
    var loved: Int,
    @SerializedName("views")
    var views: Int
) : Serializable
