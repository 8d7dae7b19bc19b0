package com.dornetec

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.dornetec.controllers.tabs.home.HomeModalFragment
import com.dornetec.utils.Constants

class HomeModalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_homemodal)
        // The URL is set before the fragment's view is created. It is null if the intent lacks
        // "urlString". After recreation the restored fragment gets it instead of a second one.
        val modalTab = (supportFragmentManager.findFragmentById(R.id.nav_modal_fragment) as HomeModalFragment? ?: HomeModalFragment()).apply {
            urlString = intent.getStringExtra(Constants.IntentExtras.URL_STRING)
        }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.nav_modal_fragment, modalTab)
                    .show(modalTab)
                    .commit()
        }
    }
}
