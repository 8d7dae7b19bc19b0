/*
 * Shows a web page in a modal whose address comes from the settable urlString field, and getUrl
 * returns an empty string while that field is null. Once the view is created it calls
 * appear(null), which runs the superclass appear and then resetView.
 */
package com.dornetec.controllers.tabs.home

import android.os.Bundle
import android.view.View
import com.dornetec.R
import com.dornetec.controllers.WebFragment

class HomeModalFragment : WebFragment() {

    var urlString: String? = null

    // MARK: - Start
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appear(null)
    }

    // MARK: - Configuration
    override fun getTitle(): String {
        return getString(R.string.title_loading)
    }

    override fun getUrl(): String {
        return this.urlString ?: ""
    }

    override fun appear(urlString: String?) {
        super.appear(urlString)

        resetView()
    }

    override fun getActionBarResource(): Int {
        return R.id.tool_bar_homemodal
    }

    override fun getLayoutResource(): Int {
        return R.layout.fragment_homemodal
    }
}
