/*
 * Builds a plain Mobile Ads request with no extra options.
 */
package com.welbevel.id

import com.google.android.gms.ads.AdRequest

object HelperAd {

    @JvmStatic
    fun admobBuilder(): AdRequest = AdRequest.Builder().build()
}
