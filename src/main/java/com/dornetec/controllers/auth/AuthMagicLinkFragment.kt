/*
 * Screen that asks the server to email a magic link for the address already held by AuthActivity,
 * or lets the user switch to a manual sign-in. Sending hides the send button, and the request goes
 * through SendMagicLinkEndpoint, whose shared messageHandler and errorHandler this fragment sets.
 * When a reply arrives, a handler shows the button again and then either moves to the
 * check-magic-link screen or shows an alert. onDestroyView clears both handlers.
 */
package com.dornetec.controllers.auth

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dornetec.AuthActivity
import com.dornetec.R
import com.dornetec.endpoints.SendMagicLinkEndpoint

class AuthMagicLinkFragment : AuthFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth_magic_link, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val authActivity = activity as AuthActivity

        requireView().findViewById<Button>(R.id.button_manual).setOnClickListener {
            // Any method other than "password" falls back to the web sign-in page at the
            // activity's sso address.
            if (authActivity.method == "password") {
                authActivity.navigateToPassword()
            } else {
                authActivity.uri = Uri.parse(authActivity.sso)
                authActivity.navigateToWeb()
            }
        }

        // The click only starts the send; the button stays hidden until a handler restores it,
        // which blocks a second send while one is pending.
        requireView().findViewById<Button>(R.id.button_send_magic_link).setOnClickListener { prepareForSendMagicLink() }

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Called by the activity when this screen is shown, so the back button is made visible here
     * rather than in onViewCreated.
     */
    override fun appear(activity: AuthActivity) {
        activity.findViewById<TextView>(R.id.auth_title)?.text = activity.getString(R.string.title_auth_magic_link)
        activity.findViewById<TextView>(R.id.back_button)?.visibility = View.VISIBLE
        activity.showBackbutton(true)
    }

    override fun onDestroyView() {
        // The endpoint's handlers are shared and would keep this fragment; a later reply finds none.
        SendMagicLinkEndpoint.messageHandler = null
        SendMagicLinkEndpoint.errorHandler = null
        super.onDestroyView()
    }

    private fun prepareForSendMagicLink() {
        val button = requireView().findViewById<Button>(R.id.button_send_magic_link)
        button.visibility = View.GONE

        sendMagicLink()
    }

    private fun sendMagicLink() {
        val authActivity = activity as AuthActivity
        // A missing email is sent as an empty string rather than stopping the request.
        val email = authActivity.email ?: ""

        // The request is started first and the handlers are assigned right after, on the same
        // call.
        SendMagicLinkEndpoint.sendMagicLink(authActivity, email)
        // Both handlers call requireView; onDestroyView clears them, so a reply that comes after
        // the view is gone finds none.
        SendMagicLinkEndpoint.messageHandler = {
            val button = requireView().findViewById<Button>(R.id.button_send_magic_link)
            button.visibility = View.VISIBLE
            authActivity.navigateToCheckMagicLink()
        }
        SendMagicLinkEndpoint.errorHandler = {
            val button = requireView().findViewById<Button>(R.id.button_send_magic_link)
            button.visibility = View.VISIBLE
            showAlert("Error", "Something went wrong, please try again later")
        }
    }
}
