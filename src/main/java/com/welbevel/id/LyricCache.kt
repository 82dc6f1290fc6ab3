/*
 * Pairs a Lyric with the Date it was stored, readable by Gson and by Java serialization.
 */
package com.welbevel.id

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

data class LyricCache(
    @SerializedName("created")
    val created: Date,

    @SerializedName("lyric")
    val lyric: Lyric
) : Serializable
