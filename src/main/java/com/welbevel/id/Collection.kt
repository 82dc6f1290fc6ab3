/*
 * Gson-mapped, Serializable collection with a numeric id, a name and its CollectionItem entries.
 */
package com.welbevel.id

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Collection(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("items")
    val items: ArrayList<CollectionItem>
) : Serializable
