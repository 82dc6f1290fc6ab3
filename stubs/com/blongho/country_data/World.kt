/*
 * Stand-in for the world-country-data library (com.blongho.country_data is not served here).
 * getFlagOf gives the drawable "flag_<code>" of stubs/res (plain placeholder flags for the
 * countries the backend stand-in's data uses), or the "globe" placeholder for any other code.
 */
package com.blongho.country_data

import android.content.Context

object World {
    private lateinit var context: Context

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    @JvmStatic
    fun getFlagOf(code: String): Int {
        val resources = context.resources
        val flag = resources.getIdentifier("flag_" + code.lowercase(), "drawable", context.packageName)
        return if (flag != 0) flag else resources.getIdentifier("globe", "drawable", context.packageName)
    }
}
