/*
 * Auth screen where the user enters an email address, and also where a magic-link token is
 * exchanged for a session. Pressing Enter or the next button clears focus and the error label,
 * then asks RequestLoginMethodEndpoint for the login method. A found method stores email, method
 * and sso on AuthActivity and moves to the magic link screen. When appear sees the activity was
 * opened from a link, it passes the link's third path segment to ExchangeTokenEndpoint, and
 * success saves the token and starts MainActivity. Both endpoints report through shared handler
 * slots that this fragment fills after each request and clears in onDestroyView.
 */
package com.dornetec.controllers.auth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dornetec.AuthActivity
import com.dornetec.MainActivity
import com.dornetec.R
import com.dornetec.endpoints.ExchangeTokenEndpoint
import com.dornetec.endpoints.RequestLoginMethodEndpoint
import com.dornetec.utils.Constants
import com.dornetec.utils.SharedPreferencesUtil

class AuthEmailFragment : AuthFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The host must be an AuthActivity; any other host makes this cast throw.
        val activity = this.activity as AuthActivity

        // Only the ACTION_DOWN of Enter starts a lookup, so one key press sends a single request
        // rather than one for the down event and one for the up event.
        requireView().findViewById<EditText>(R.id.input_email).setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                prepareForEndpoint(activity)
                retrieveLoginMethod()
            }
            // Returning false leaves the key event unconsumed, so the EditText still handles Enter
            // itself.
            false
        }

        requireView().findViewById<Button>(R.id.button_next).setOnClickListener {
            prepareForEndpoint(activity)
            retrieveLoginMethod()
        }

        requireView().findViewById<Button>(R.id.button_change_server).setOnClickListener {
            activity.navigateToServer()
        }
        updateCurrentServer(activity)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun appear(activity: AuthActivity) {
        val title = activity.findViewById<TextView>(R.id.auth_title)
        title?.text = activity.getString(R.string.title_auth_email)
        activity.showBackbutton(false)
        // Opened through a magic link: exchange the token taken from the link's path
        if (activity.fragmentIndex == Constants.FragmentIndex.MAGIC_LINK) {
            // The index is cleared first, so a later appear, for example after returning to this
            // screen, does not exchange the same token again.
            activity.fragmentIndex = null
            prepareForEndpoint(activity)
            // Index 2 is the third path segment: for the path /a/b/TOKEN the segments are [a, b,
            // TOKEN].
            magicLinkLogin(activity, pathFromUrl(activity.uri, 2))
        }
        updateCurrentServer(activity)
    }

    override fun onDestroyView() {
        // The endpoints' handlers are shared and would keep this fragment; a later reply finds none.
        RequestLoginMethodEndpoint.methodHandler = null
        RequestLoginMethodEndpoint.errorHandler = null
        ExchangeTokenEndpoint.setExchangeHandler(null)
        ExchangeTokenEndpoint.setErrorHandler(null)
        super.onDestroyView()
    }

    private fun updateCurrentServer(activity: AuthActivity) {
        val serverText = activity.findViewById<TextView>(R.id.text_change_server)
        val serverButton = activity.findViewById<Button>(R.id.button_change_server)

        // Server selection is only shown in staging builds
        if ("production" == "staging") {
            serverText?.visibility = View.VISIBLE
            serverButton?.visibility = View.VISIBLE
            serverText?.text = "${activity.getString(R.string.text_change_server)}${SharedPreferencesUtil.serverName(activity)}"
        }
    }

    /**
     * The values are stored on the activity before navigating because the magic link screen reads
     * activity.email when it appears.
     */
    private fun navigateToMagicLink(email: String?, method: String?, sso: String?) {
        val activity = this.activity as AuthActivity
        activity.email = email
        activity.method = method
        activity.sso = sso
        activity.navigateToMagicLink()
    }

    private fun prepareForEndpoint(activity: AuthActivity) {
        val input = activity.findViewById<EditText>(R.id.input_email)
        // The keyboard is hidden only when the field has focus, but the error label is hidden on
        // every call.
        if (input != null && input.isFocused) {
            requireView().findViewById<EditText>(R.id.input_email).clearFocus()
            activity.hideKeyboard()
        }
        val inputError = activity.findViewById<TextView>(R.id.text_input_error)
        inputError?.visibility = View.GONE
    }

    private fun retrieveLoginMethod() {
        val activity = this.activity as AuthActivity
        val input = requireView().findViewById<EditText>(R.id.input_email)
        val email = input.text.toString()

        RequestLoginMethodEndpoint.retrieveLoginMethod(email, activity)

        // The handler receives method, sso and a third value that is ignored here. Both handlers
        // make the next button visible again before reacting, and a null method means no login
        // method was found, which shows an alert.
        RequestLoginMethodEndpoint.methodHandler = { method, sso, _ ->
            val button = requireView().findViewById<Button>(R.id.button_next)
            button.visibility = View.VISIBLE
            if (method == null) {
                showAlert(getString(R.string.auth_email_error_title), getString(R.string.auth_email_error_message))
            } else {
                navigateToMagicLink(email, method, sso)
            }
        }
        RequestLoginMethodEndpoint.errorHandler = {
            val button = requireView().findViewById<Button>(R.id.button_next)
            button.visibility = View.VISIBLE
            showAlert("Error", "Something went wrong, please try again later")
        }
    }

    private fun magicLinkLogin(activity: AuthActivity, token: String?) {
        // A null token is still sent, as an empty string, rather than skipping the request.
        val eventToken = token ?: ""
        ExchangeTokenEndpoint.exchangeToken(eventToken, activity)
        // A non-null error means the exchange was rejected, and the user is asked to request a new
        // link; otherwise the returned token is stored, with null turned into an empty string.
        ExchangeTokenEndpoint.setExchangeHandler { token, error ->
            if (error != null) {
                showAlert("That didn't work...", "Your link expired. Enter your email and try to send a new magic link again.")
            } else {
                finalizeLogin(token ?: "")
            }
        }
        // A separate handler for a failed request; unlike the rejection branch, it also makes the
        // next button visible again.
        ExchangeTokenEndpoint.setErrorHandler {
            val button = requireView().findViewById<Button>(R.id.button_next)
            button.visibility = View.VISIBLE
            showAlert("Error", "Something went wrong, please try again later")
        }
    }

    private fun pathFromUrl(data: Uri?, index: Int): String? {
        // The segment is returned only when index lies inside pathSegments; a null Uri or a
        // shorter path gives an empty string, so index 2 on a two-segment path gives "".
        return if (data?.pathSegments != null && data.pathSegments.indices.contains(index)) data.pathSegments[index] else ""
    }

    private fun finalizeLogin(token: String) {
        val activity = this.activity as AuthActivity
        // The token is written to preferences before MainActivity starts, and finish() removes
        // this activity so that Back does not return to the login flow.
        SharedPreferencesUtil.setToken(activity, token)
        startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }
}
