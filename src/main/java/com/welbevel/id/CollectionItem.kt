/*
 * Carries one item record mapped by Gson from the JSON keys in each annotation, with the nested
 * item_info object parsed as a CollectionItemInfo.
 */
package com.welbevel.id

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class  CollectionItem (
        @SerializedName("id") val id: Int,
        @SerializedName("type") val type: String,
        @SerializedName("item_id") val item_id: String,
        @SerializedName("item_title") val item_title: String,
        @SerializedName("item_slug") val item_slug: String,
        @SerializedName("item_info") val item_info: CollectionItemInfo
):Serializable
