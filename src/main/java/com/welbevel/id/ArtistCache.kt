/*
 * Pairs an Artist with the Date it was created, kept as one serializable record.
 */
package com.welbevel.id

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

data class ArtistCache(@SerializedName("created") val created: Date,
                       @SerializedName("artist") val artist: Artist): Serializable
