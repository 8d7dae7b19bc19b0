/*
 * One-on-one tab: a WebFragment that supplies its page address, layout, toolbar and title through
 * the overrides here.
 */
package com.dornetec.controllers.tabs

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.dornetec.R
import com.dornetec.controllers.WebFragment
import com.dornetec.utils.EndpointUtil

class OneOnOneFragment : WebFragment() {

    override fun getUrl(): String {
            val appcompatActivity = activity as AppCompatActivity
            // EndpointUtil.openPage receives a full URL and the "/1-1s" path, and its result goes
            // through the inherited getUrlString.
            return getUrlString(EndpointUtil.openPage(appcompatActivity, "https://app.acme.example/1-1s", "/1-1s"))
        }

    override fun getLayoutResource(): Int {
        return R.layout.fragment_oneonone
    }

    override fun getActionBarResource(): Int {
        return R.id.tool_bar_oneonone
    }

    override fun getTitle() = getString(R.string.title_oneonone)

    companion object {
        // Puts the possibly null urlString into the arguments under URL_STRING, where it survives
        // fragment recreation.
        fun newInstance(urlString: String?): OneOnOneFragment {
            val fragment = OneOnOneFragment()
            val args = Bundle()
            args.putString(URL_STRING, urlString)
            fragment.arguments = args
            return fragment
        }
    }
}
