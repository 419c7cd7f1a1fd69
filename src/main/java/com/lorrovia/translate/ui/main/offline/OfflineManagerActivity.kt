/*
 * Sets up the offline manager screen from its layout and installs its toolbar as the action bar.
 * Pressing the toolbar's up arrow finishes the activity. The two constants are not read in this
 * class.
 */
package com.lorrovia.translate.ui.main.offline

import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import androidx.core.app.ActivityCompat
import com.lorrovia.dictionary.translate.R
import com.lorrovia.lib.base.activity.BaseActivity

class OfflineManagerActivity : BaseActivity() {

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_offline_manager)

        // requireViewById throws if the layout has no R.id.toolbar view.
        val toolbar = ActivityCompat.requireViewById<Toolbar>(this, R.id.toolbar)
        setSupportActionBar(toolbar)
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener {
            finish()
        }
        // Auto-mirroring flips the navigation arrow in right-to-left layouts.
        toolbar.getNavigationIcon()?.setAutoMirrored(true)
    }

    companion object {
        const val EXTRA_SHOW_AUTO_RECOGNIZE = "extra_show_auto_recognize"
        const val ACTION_SELECT_LANGUAGE = "com.lorrovia.translate.offline.translate.ACTION_SELECT_LANGUAGE"
    }
}
