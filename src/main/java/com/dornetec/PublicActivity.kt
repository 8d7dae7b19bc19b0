/*
 * Shows a PublicFragment in the nav_modal_fragment container and gives it the URL string extra
 * from the launching intent. The URL is assigned on every onCreate, because the fragment does not
 * keep it across recreation.
 */
package com.dornetec

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dornetec.controllers.PublicFragment
import com.dornetec.utils.Constants

class PublicActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_public)

        // After recreation the restored fragment gets the URL again instead of a second one on top.
        val fragment = supportFragmentManager.findFragmentById(R.id.nav_modal_fragment) as PublicFragment? ?: PublicFragment()
        fragment.urlString = this.intent.getStringExtra(Constants.IntentExtras.URL_STRING)

        // Only a fresh start adds the fragment; after recreation the fragment manager already
        // holds it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.nav_modal_fragment, fragment)
                    .show(fragment)
                    .commit()
        }
    }
}
