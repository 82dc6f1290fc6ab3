/*
 * One comment mapped by Gson: its text, a Date parsed from created_at, and the posting UserApp.
 */
package com.welbevel.id

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

data class Comment (
        @SerializedName("comment") val comment: String,
        @SerializedName("created_at") val created_at: Date,
        @SerializedName("user_app") val user_app: UserApp
): Serializable
