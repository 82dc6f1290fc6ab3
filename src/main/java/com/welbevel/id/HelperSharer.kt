/*
 * Shares a song link as plain text, either straight to WhatsApp or Facebook or through the system
 * chooser. Each share method first logs the action to HelperAnalysis and Firebase under its own
 * label. The direct methods check whether the target app is installed by asking for its launch
 * intent. When it is absent they fall back to shareCommon, so a fallback share logs both its own
 * label and share-common.
 */
package com.welbevel.id

import android.content.Context
import android.content.Intent
import android.content.Intent.ACTION_SEND

object HelperSharer {

    @JvmStatic
    fun shareWA(context: Context, slug: String, title: String, type: String, id: String) {
        HelperAnalysis.logAction(context, type, "share-wa", slug, title, id)
        HelperAnalysis.logContentViewFirebase(context, "Share", "share-wa: $title" )

        val pm = context.packageManager
        // A null launch intent means the package is not installed or has no launcher entry.
        val launchIntentWhatsApp: Intent? = pm.getLaunchIntentForPackage("com.whatsapp")
        if (launchIntentWhatsApp != null) {
            val whatsappIntent = Intent()
            whatsappIntent.action = ACTION_SEND
            whatsappIntent.setPackage("com.whatsapp")
            whatsappIntent.type = "text/plain"
            // WhatsApp gets the link with a song path segment, while the Facebook and chooser
            // paths put the slug directly under the host.
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, "https://songshare.example/song/${slug}")
            context.startActivity(whatsappIntent)
        } else {
            shareCommon(context, slug, title, type, id)
        }

    }

    fun shareFB(context: Context, slug: String, title: String, type: String, id: String) {
        HelperAnalysis.logAction(context, type, "share-fb", slug, title, id)
        HelperAnalysis.logContentViewFirebase(context, "Share", "share-fb: $title" )

        val pm = context.packageManager
        val launchIntentFacebook: Intent? = pm.getLaunchIntentForPackage("com.facebook.katana")
        if (launchIntentFacebook != null) {
            val fbIntent = Intent()
            fbIntent.action = ACTION_SEND
            fbIntent.setPackage("com.facebook.katana")
            fbIntent.type = "text/plain"
            fbIntent.putExtra(Intent.EXTRA_TEXT, "https://songshare.example/${slug}")
            context.startActivity(fbIntent)
        } else {
            shareCommon(context, slug, title, type, id)
        }

    }

    fun shareCommon(context: Context, slug: String, title: String, type: String, id: String) {
        HelperAnalysis.logAction(context, type, "share-common", slug, title, id)
        HelperAnalysis.logContentViewFirebase(context, "Share", "share-common: $title" )

        val theIntent = Intent(ACTION_SEND).apply {
            this.type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, "https://songshare.example/${slug}")
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // createChooser lets the user pick any app that accepts text/plain; the title goes into
        // both the subject extra and the chooser heading.
        context.startActivity(Intent.createChooser(theIntent, "Share MyLyric - $title"))
    }

}
