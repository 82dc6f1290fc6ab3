/*
 * Stand-in for the view properties that the kotlin-android-extensions compiler plugin generated
 * from layout/search.xml (the plugin is gone from current Kotlin): each looks its view up by id.
 */
package kotlinx.android.synthetic.main.search

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.welbevel.id.R

/**
 * Each property here calls findViewById on every read, whereas the plugin's activity properties
 * went through a per-activity view cache by default.
 */
val Activity.searchToolbar: Toolbar get() = findViewById(R.id.searchToolbar)
val Activity.toolbar_item_container: ConstraintLayout get() = findViewById(R.id.toolbar_item_container)
val Activity.searchToolbarBack: ImageView get() = findViewById(R.id.searchToolbarBack)
val Activity.searchToolbarText: EditText get() = findViewById(R.id.searchToolbarText)
val Activity.toolbarResetIcon: ImageView get() = findViewById(R.id.toolbarResetIcon)
val Activity.searchFragmentProgress: ProgressBar get() = findViewById(R.id.searchFragmentProgress)
val Activity.searchFragmentScroller: NestedScrollView get() = findViewById(R.id.searchFragmentScroller)
val Activity.searchHistoryReycler: RecyclerView get() = findViewById(R.id.searchHistoryReycler)
val Activity.searchArtistWrapper: LinearLayout get() = findViewById(R.id.searchArtistWrapper)
val Activity.searchArtistReycler: RecyclerView get() = findViewById(R.id.searchArtistReycler)
val Activity.searchSongWrapper: LinearLayout get() = findViewById(R.id.searchSongWrapper)
val Activity.searchSongRecycler: RecyclerView get() = findViewById(R.id.searchSongRecycler)
