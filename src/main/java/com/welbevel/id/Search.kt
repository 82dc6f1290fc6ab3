/*
 * Holds one search keyword, read from or written to JSON key "keyword" by Gson.
 */
package com.welbevel.id

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Search(
    @SerializedName("keyword")
    val keyword: String
) : Serializable
