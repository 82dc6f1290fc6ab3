/*
 * A user's name and picture, filled by Gson from same-named JSON keys.
 */
package com.welbevel.id

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UserApp(
    @SerializedName("name")
    val name: String,
    @SerializedName("picture")
    val picture: String
) : Serializable
