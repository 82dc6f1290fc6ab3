/*
 * Gson-mapped, Serializable artist detail holding profile fields plus the artist's songs and
 * similar artists.
 */
package com.welbevel.id

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ArtistDetail(
    @SerializedName("artist_id")
    val artist_id: String,
    @SerializedName("artist")
    val artist: String,
    @SerializedName("artist_slug")
    val artist_slug: String,
    @SerializedName("summary")
    val summary: String,
    @SerializedName("picture")
    val picture: String,
    @SerializedName("songs")
    var songs: ArrayList<Song>,
    @SerializedName("similar_artists")
    val similar_artists: ArrayList<Artist>
) : Serializable
