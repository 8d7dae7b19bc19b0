/*
 * Shows a home detail page through WebFragment: newInstance puts the given URL string, which may
 * be null, into the arguments bundle under URL_STRING. The overrides supply the loading title, the
 * URL from getUrlString, and this screen's toolbar and layout. appear adds a resetView call after
 * the superclass's own appear.
 */
package com.dornetec.controllers.tabs.home

import android.os.Bundle
import com.dornetec.R
import com.dornetec.controllers.WebFragment

class HomeDetailFragment : WebFragment() {

    // MARK: - Configuration

    override fun getTitle(): String {
        return getString(R.string.title_loading)
    }

    override fun getUrl(): String {
        return getUrlString("")
    }

    override fun appear(urlString: String?) {
        super.appear(urlString)

        resetView()
    }

    override fun getActionBarResource(): Int {
        return R.id.tool_bar_homedetail
    }

    override fun getLayoutResource(): Int {
        return R.layout.fragment_homedetail
    }

    companion object {
        fun newInstance(urlString: String?): HomeDetailFragment {
            val fragment = HomeDetailFragment()
            val bundle = Bundle()
            bundle.putString(URL_STRING, urlString)
            fragment.arguments = bundle

            return fragment
        }
    }
}
