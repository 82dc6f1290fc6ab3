/*
 * A Gson-mapped, Serializable record of one song's lyric page. The snake_case JSON keys map
 * straight onto the fields, and only artist, loved and views can be reassigned after construction.
 */
package com.welbevel.id

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Lyric(
    @SerializedName("song_id")
    val song_id: String,

    @SerializedName("title")
    val title: String,

    @SerializedName("slug")
    val slug: String,

    @SerializedName("youtube_embed")
    val youtube_embed: String,

    @SerializedName("lyric")
    val lyric: String,

    @SerializedName("artist")
    var artist: ArtistDetail,

    @SerializedName("loved")
    var loved: Int,

    @SerializedName("views")
    var views: Int
) : Serializable
