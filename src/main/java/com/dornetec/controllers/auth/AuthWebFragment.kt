/*
 * Shows the backend's sign-in pages in a WebView inside AuthActivity and turns calls from page
 * JavaScript into app navigation. onCreateView resets the authorization cookie, sets up the
 * WebView and loads the activity's URI only on a fresh start; after recreation, the WebView
 * history saved in onSaveInstanceState is restored instead. Page scripts call the two JavaScript
 * interface methods on a background thread, so each one moves to the UI thread and first checks,
 * through isBackendPage, that the WebView is showing the backend origin. A redirect clears the
 * stored token and goes to the email step, while an SSO completion stores the token and replaces
 * the auth flow with MainActivity.
 */
package com.dornetec.controllers.auth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dornetec.AuthActivity
import com.dornetec.MainActivity
import com.dornetec.R
import com.dornetec.controllers.WebViewHandlers
import com.dornetec.utils.EndpointUtil
import com.dornetec.utils.SharedPreferencesUtil

class AuthWebFragment : AuthFragment() {

    /**
     * Null until setupWebView runs in onCreateView, which is why every use goes through a safe
     * call.
     */
    var mWebview: WebView? = null

    /**
     * Holds the last URI string that loadUriFromActivity handed to loadUrl.
     */
    var url: String? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_auth_webview, container, false)

        setupCookies()

        setupWebView(view)

        // A restored fragment skips this first load, because onViewStateRestored brings back the
        // WebView's saved pages.
        if (savedInstanceState == null) {
            loadUriFromActivity(activity as AuthActivity)
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mWebview?.saveState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        mWebview?.restoreState(savedInstanceState)
    }

    /**
     * Puts the activity title in the auth header, hides the back button and reloads the activity's
     * current URI, so the page starts over each time this fragment appears.
     */
    override fun appear(activity: AuthActivity) {
        val webTitle: TextView? = activity.findViewById(R.id.auth_title)
        webTitle?.let {
            it.text = activity.title
        }

        activity.showBackbutton(false)

        loadUriFromActivity(activity)
    }

    private fun loadUriFromActivity(activity: AuthActivity) {
        val uriString = activity.uri.toString()
        url = uriString
        mWebview?.loadUrl(uriString)
    }

    // Clears the authorization cookie for the backend before login
    private fun setupCookies() {
        val cookieManager = CookieManager.getInstance()
        val baseUrl = EndpointUtil.baseUrl(activity as AppCompatActivity)
        cookieManager.setCookie(baseUrl, "Authorization=")
    }

    // Whether the page currently shown in the WebView belongs to the backend
    private fun isBackendPage(): Boolean {
        // The origin check needs a case-insensitive match on scheme and host and equal ports;
        // Uri.getPort returns -1 when no port is written, so a page at host:443 does not match a
        // base URL that has no port.
        val pageUrl = mWebview?.url ?: return false
        val currentActivity = activity as? AppCompatActivity ?: return false
        val page = Uri.parse(pageUrl)
        val base = Uri.parse(EndpointUtil.baseUrl(currentActivity))
        return base.host != null &&
                page.scheme.equals(base.scheme, ignoreCase = true) &&
                page.host.equals(base.host, ignoreCase = true) &&
                page.port == base.port
    }

    private fun setupWebView(view: View) {
        mWebview = view.findViewById<WebView>(R.id.webView)

        // Page scripts see only the @JavascriptInterface methods below, on a global object named
        // "android".
        mWebview?.addJavascriptInterface(this, "android")

        mWebview?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                view?.visibility = View.VISIBLE
            }
        }

        mWebview?.webChromeClient = WebChromeClient()

        mWebview?.settings?.let {
            it.javaScriptEnabled = true
            it.domStorageEnabled = true
            // Replaces the whole default user-agent string instead of appending to it.
            it.userAgentString = "DornetecAppAndroid"
        }
    }

    @JavascriptInterface
    fun redirectLoginHandler(handlerObject: String) {
        // JavaScript interface calls arrive on a background thread, and the WebView's URL can be
        // read only on the UI thread.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (!isBackendPage()) {
                    return
                }
                val activity = activity as AuthActivity
                SharedPreferencesUtil.invalidateToken(activity)
                activity.navigateToEmail()
            }
        })
    }

    @JavascriptInterface
    fun completeSSOHandler(handlerObject: String) {
        // Both fields are read before switching threads. An error is shown and nothing is stored;
        // otherwise a missing token is stored as an empty string.
        val token = WebViewHandlers.parseHandlerObject(handlerObject).accessToken
        val error = WebViewHandlers.parseHandlerObject(handlerObject).error

        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (!isBackendPage()) {
                    return
                }
                if (error != null) {
                    showAlert("Error", error)
                    return
                }
                val activity = activity as AuthActivity
                SharedPreferencesUtil.setToken(activity, token ?: "")
                val intent = Intent (activity, MainActivity::class.java)
                startActivity(intent)
                activity.finish()
            }
        })
    }
}
