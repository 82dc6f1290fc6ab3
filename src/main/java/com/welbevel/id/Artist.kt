/*
 * Artist record whose fields Gson maps from JSON keys of the same names; Serializable lets it be
 * passed whole.
 */
package com.welbevel.id

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Artist(@SerializedName("artist_id") val artist_id: String,
                  @SerializedName("artist") val artist: String,
                  @SerializedName("artist_slug") val artist_slug: String,
                  @SerializedName("picture") var picture: String
): Serializable
