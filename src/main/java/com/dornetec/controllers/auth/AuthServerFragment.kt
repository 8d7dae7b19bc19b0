/*
 * Screen for choosing which server the app talks to. The user can save a typed server name or
 * reset the stored one, and both actions go through SharedPreferencesUtil. Afterwards the flow
 * always returns to the email screen, with the keyboard hidden first. Because this screen makes no
 * network calls, it sets no endpoint handlers and does not override onDestroyView.
 */
package com.dornetec.controllers.auth

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dornetec.AuthActivity
import com.dornetec.R
import com.dornetec.utils.SharedPreferencesUtil

class AuthServerFragment : AuthFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth_server, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val authActivity = activity as AuthActivity

        // Enter on key down saves the name as the change button does; returning false lets the
        // field still handle the key.
        requireView().findViewById<EditText>(R.id.input_server).setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN
                    && keyCode == KeyEvent.KEYCODE_ENTER) {
                updateServerName(authActivity)
            }
            false
        }
        requireView().findViewById<Button>(R.id.button_change).setOnClickListener { updateServerName(authActivity) }
        requireView().findViewById<Button>(R.id.button_reset_server).setOnClickListener { resetServerName(authActivity) }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun appear(activity: AuthActivity) {
        activity.findViewById<TextView>(R.id.auth_title)?.text = activity.getString(R.string.title_auth_server)
        activity.showBackbutton(true)
    }

    /**
     * The text is stored as typed, with no trimming or check that it is non-empty.
     */
    private fun updateServerName(authActivity: AuthActivity) {
        val input = requireView().findViewById<EditText>(R.id.input_server)
        SharedPreferencesUtil.setServerName(authActivity, input.text.toString())
        navigateToEmail(authActivity)
    }

    /**
     * Invalidating the stored name, instead of writing one, is what reset means here.
     */
    private fun resetServerName(authActivity: AuthActivity) {
        SharedPreferencesUtil.invalidateServerName(authActivity)
        navigateToEmail(authActivity)
    }

    private fun navigateToEmail(authActivity: AuthActivity) {
        // The keyboard is hidden before the screen changes, since the input field is about to
        // leave the screen.
        authActivity.hideKeyboard()
        authActivity.navigateToEmail()
    }
}
