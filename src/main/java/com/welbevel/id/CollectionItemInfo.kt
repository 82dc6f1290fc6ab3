/*
 * Holds an item's nested details mapped by Gson; only loved and views are var, so those counts can
 * be updated in place after parsing.
 */
package com.welbevel.id

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class  CollectionItemInfo(
        @SerializedName("title") val title : String,
        @SerializedName("artist") val artist : String,
        @SerializedName("youtube_embed") val youtube_embed : String,
        @SerializedName("picture") val picture : String,
        @SerializedName("loved") var loved : Int,
        @SerializedName("views") var views : Int
):Serializable
