/*
 * Hosts a WebView and lets subclasses pick the page, layout, title and action bar by overriding
 * the open getters. onCreateView stores the session token as a cookie, configures the WebView and
 * loads getUrl() only on a first creation; after recreation the page comes back from the
 * saved-instance bundle. Page scripts call back through the JavaScript object named android, and
 * each callback parses its string and then changes views on the UI thread through WebViewHandlers.
 */
package com.dornetec.controllers

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dornetec.MainActivity
import com.dornetec.R
import com.dornetec.utils.EndpointUtil
import com.dornetec.utils.SharedPreferencesUtil

open class WebFragment : Fragment() {
    open fun getTitle() = ""

    open fun getUrl() = "file:///android_asset/playground.html"

    open fun getActionBarResource() = 0

    open fun getLayoutResource() = 0

    /**
     * Null until setupWebView runs, and it stays null when getLayoutResource() is 0, so every use
     * goes through ?.
     */
    var mWebview: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // A layout id of 0, the base default, yields no view and skips cookie, WebView and title
        // setup.
        if (getLayoutResource() == 0) return null
        val view = inflater.inflate(getLayoutResource(), container, false)

        // The cookie is set before the loadUrl below, so the first request already carries it.
        setupCookies()
        setupWebView(view)
        setupTitle(view)

        // On recreation the WebView is filled by onViewStateRestored instead.
        if (savedInstanceState == null) {
            mWebview?.loadUrl(getUrl())
        }

        return view
    }

//region Helpers

    private fun setupTitle(view: View) {
        // The layout must contain a TextView with id title.
        val textView = view.findViewById<TextView>(R.id.title)
        textView.text = getTitle()
    }

    open fun appear(urlString: String?) {
        if (urlString != null) {
            // Hidden until the page has finished loading
            mWebview?.visibility = View.GONE

            mWebview?.loadUrl(urlString)
        }
        else {
            // With null the subclass URL loads and the visibility stays as it is.
            mWebview?.loadUrl(getUrl())
        }
    }

    /**
     * Puts the action bar into a loading state: placeholder title, with the action and back
     * buttons hidden. Each lookup is skipped if the bar is not found.
     */
    open fun resetView() {
        val titleView = getActionBar()?.findViewById<TextView>(R.id.title)
        titleView?.text = getString(R.string.title_loading)

        val actionButton = getActionBar()?.findViewById<TextView>(R.id.action_button)
        actionButton?.visibility=View.GONE

        val backButton = getActionBar()?.findViewById<TextView>(R.id.back_button)
        backButton?.visibility=View.GONE
    }

    /**
     * The URL_STRING argument is read once and then removed, so a later call returns default.
     */
    fun getUrlString(default: String): String {
        val bundle = this.arguments
        val urlString = bundle?.getString(URL_STRING)
        bundle?.remove(URL_STRING)

        return urlString ?: default
    }

    // Passes the stored session token to the web content as a cookie
    private fun setupCookies() {
        // context!! requires the fragment to be attached. The cookie is Authorization=<token>, set
        // for the endpoint base URL.
        val token = SharedPreferencesUtil.token(context!!)

        val textBuilder = StringBuilder()
        textBuilder.append("Authorization=")
        textBuilder.append(token)

        CookieManager.getInstance().setCookie(EndpointUtil.baseUrl(this.activity as AppCompatActivity), textBuilder.toString())
    }

    /**
     * WebView history goes into the fragment's own bundle, which onViewStateRestored hands back to
     * restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mWebview?.saveState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        mWebview?.restoreState(savedInstanceState)
    }

    companion object {
        const val URL_STRING = "URL_STRING"
    }

//endregion

//region Web View

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(view: View) {
        mWebview = view.findViewById<WebView>(R.id.webView)
        // Exposes this fragment's @JavascriptInterface methods to page scripts as window.android.
        mWebview?.addJavascriptInterface(this, "android")
        mWebview?.webViewClient = object: WebViewClient() {
            // Pairs with appear: a page hidden there becomes visible once loading finishes.
            override fun onPageFinished(view: WebView?, url: String?) {
                view?.visibility = View.VISIBLE
            }
        }
        mWebview?.webChromeClient = WebChromeClient()

        val webSettings: WebSettings? = mWebview?.settings
        webSettings?.javaScriptEnabled = true
        webSettings?.domStorageEnabled = true
        webSettings?.userAgentString = "DornetecAppAndroid"
    }

    //endregion

//region Navigation

    private fun getAppCompatActivity() = this.activity as AppCompatActivity

    /**
     * Both bars are found in the host activity's layout and are null when that layout lacks the
     * id.
     */
    private fun getBottomBar() = getAppCompatActivity().findViewById<View>(R.id.nav_view)

    fun getActionBar() = getAppCompatActivity().findViewById<View>(getActionBarResource())

//endregion

//region WebView Interface

    @JavascriptInterface
    fun topNavigationTitleHandler(handlerObject: String) {
        // JavaScript interface calls arrive on a WebView background thread, so parsing happens
        // here and view changes are posted to the UI thread. When the fragment is detached,
        // activity is null and the update is dropped.
        val model = WebViewHandlers.parseHandlerObject(handlerObject)
        val title = model.title

        this.activity?.runOnUiThread {
            WebViewHandlers.topNavigationTitleHandler(this.getActionBar(), title)
        }
    }

    @JavascriptInterface
    fun topNavigationHandler(handlerObject: String) {
        val model = WebViewHandlers.parseHandlerObject(handlerObject)
        val visibility = model.visibility

        this.activity?.runOnUiThread {
            WebViewHandlers.topNavigationHandler(this.getActionBar(), visibility)
        }
    }

    @JavascriptInterface
    fun bottomNavigationHandler(handlerObject: String) {
        val model = WebViewHandlers.parseHandlerObject(handlerObject)
        val visibility = model.visibility

        this.activity?.runOnUiThread {
            WebViewHandlers.bottomNavigationHandler(this.getBottomBar(), visibility)
        }
    }

    @JavascriptInterface
    fun modalHandler(handlerObject: String) {
        val model = WebViewHandlers.parseHandlerObject(handlerObject)
        val visibility = model.visibility

        this.activity?.runOnUiThread {
            WebViewHandlers.modalHandler(this.getActionBar(), this.getBottomBar(), visibility)
        }
    }

    @JavascriptInterface
    fun topNavigationActionButtonHandler(handlerObject: String) {
        val model = WebViewHandlers.parseHandlerObject(handlerObject)

        this.activity?.runOnUiThread {
            // Unlike the title and visibility handlers, this one passes the whole parsed model.
            WebViewHandlers.topNavigationActionButtonHandler(this.activity as AppCompatActivity, mWebview!!, this.getActionBar(), model)
        }
    }

    @JavascriptInterface
    fun topNavigationBackButtonHandler(handlerObject: String) {
        val model = WebViewHandlers.parseHandlerObject(handlerObject)

        this.activity?.runOnUiThread {
            WebViewHandlers.topNavigationBackButtonHandler(this.activity as AppCompatActivity, mWebview!!, this.getActionBar(), model)
        }
    }

    @JavascriptInterface
    fun dismissModalHandler(handlerObject: String) {
        // The argument is ignored; any call finishes the host activity.
        this.activity?.runOnUiThread {
             this.activity?.finish()
        }
    }

    @JavascriptInterface
    fun redirectLoginHandler() {
        this.activity?.runOnUiThread {
            // The cast requires a MainActivity host.
            WebViewHandlers.redirectLoginHandler(this.activity as MainActivity)
        }
    }

    //endregion
}
