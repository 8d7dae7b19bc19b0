package com.dornetec

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.dornetec.controllers.tabs.home.HomeModalFragment

class HomeModalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_homemodal)
        // The URL is set before the fragment is attached. It is null if the intent lacks
        // "urlString".
        val modalTab = HomeModalFragment().apply {
            urlString = intent.getStringExtra("urlString")
        }
        supportFragmentManager.beginTransaction()
                .add(R.id.nav_modal_fragment, modalTab)
                .show(modalTab)
                .commit()
    }
}
