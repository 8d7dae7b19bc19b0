/*
 * Shows a web page inside the modal PublicActivity, but only when the URL it was given has the
 * same scheme, host and port as the endpoint base URL; a missing or foreign URL becomes an empty
 * string. The page is loaded through WebFragment.appear once the view exists, and the Close button
 * opens MainActivity and finishes this activity.
 */
package com.dornetec.controllers

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dornetec.MainActivity
import com.dornetec.PublicActivity
import com.dornetec.R
import com.dornetec.utils.EndpointUtil

class PublicFragment : WebFragment() {
    var urlString: String? = null

    override fun getTitle() = getString(R.string.title_dornetec)

    override fun getUrl(): String {
        val url = urlString ?: return ""
        return if (isEndpointUrl(url)) url else ""
    }

    private fun isEndpointUrl(url: String): Boolean {
        val base = Uri.parse(EndpointUtil.baseUrl(this.activity as AppCompatActivity))
        val target = Uri.parse(url)
        return target.scheme != null &&
                target.scheme.equals(base.scheme, ignoreCase = true) &&
                target.host != null &&
                target.host.equals(base.host, ignoreCase = true) &&
                target.port == base.port
    }

    override fun getActionBarResource() = R.id.tool_bar_homemodal

    override fun getLayoutResource() = R.layout.fragment_public

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val actionButton = getActionBar()?.findViewById<TextView>(R.id.action_button)
        actionButton?.text = getString(R.string.button_title_close)
        actionButton?.visibility = View.VISIBLE
        actionButton?.setOnClickListener { close() }

        // Null makes appear load getUrl(), the checked URL.
        appear(null)
    }

    private fun close() {
        val activity = this.activity as PublicActivity

        val intent = Intent(activity, MainActivity::class.java)
        startActivity(intent)
        activity.finish()
    }
}
