/*
 * Shows the privacy policy layout with a light status bar and a back arrow that finishes the
 * activity.
 */
package com.welbevel.id

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class ActivityPrivacyPolicy: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.privacy_policy)

        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener {
            finish()
        }
    }
}
