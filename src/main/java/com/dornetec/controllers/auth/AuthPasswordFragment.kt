/*
 * Password sign-in screen for the email already set on AuthActivity. Enter in the password field
 * and the login button both run prepareForLogin, which hides the keyboard and the button and then
 * calls LoginEndpoint. LoginEndpoint reports back through a shared token handler and error handler
 * set by this fragment. A non-null token is stored, and MainActivity replaces the auth flow. A
 * null token or an error shows an alert and brings the button back. The recover link sends the
 * activity to a web page instead.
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
import com.dornetec.endpoints.LoginEndpoint
import com.dornetec.utils.EndpointUtil
import com.dornetec.utils.SharedPreferencesUtil

class AuthPasswordFragment : AuthFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val authActivity = activity as AuthActivity

        // The listener reacts only to ACTION_DOWN, so a single Enter press logs in once and the
        // key-up is ignored. Returning false leaves the event unconsumed.
        requireView().findViewById<EditText>(R.id.input_password).setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN
                    && keyCode == KeyEvent.KEYCODE_ENTER) {
                prepareForLogin()
            }
            false
        }
        requireView().findViewById<Button>(R.id.button_login).setOnClickListener { prepareForLogin() }
        requireView().findViewById<Button>(R.id.button_recover_password).setOnClickListener {
            // The recovery address is whatever EndpointUtil.openPage builds from the full URL and
            // its path; the activity then loads it in the web screen.
            authActivity.uri = Uri.parse(EndpointUtil.openPage(
                    authActivity,
                    "https://app.acme.example/account/password/new",
                    "/account/password/new"
            ))
            authActivity.setTitle(getString(R.string.title_recover_password))
            authActivity.navigateToWeb()
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun appear(activity: AuthActivity) {
        activity.findViewById<TextView>(R.id.auth_title)?.text = activity.getString(R.string.title_auth_password)
        // The old password is cleared each time the screen appears, so a returning user starts
        // with an empty field.
        activity.findViewById<EditText>(R.id.input_password)?.text?.clear()
        activity.showBackbutton(true)
    }

    override fun onDestroyView() {
        // The endpoint's handlers are shared and would keep this fragment; a later reply finds none.
        LoginEndpoint.setTokenHandler(null)
        LoginEndpoint.setErrorHandler(null)
        super.onDestroyView()
    }

    private fun prepareForLogin() {
        val authActivity = activity as AuthActivity

        val input = requireView().findViewById<EditText>(R.id.input_password)
        // The keyboard is hidden only if the field still has focus, as happens when login starts
        // from the Enter key.
        if (input.isFocused) {
            requireView().findViewById<EditText>(R.id.input_password).clearFocus()
            authActivity.hideKeyboard()
        }
        val button = requireView().findViewById<Button>(R.id.button_login)
        // Hiding the button stops repeat submits; both handlers make it visible again.
        button.visibility = View.GONE

        login()
    }

    private fun login() {
        val authActivity = activity as AuthActivity
        val passwordView = requireView().findViewById<EditText>(R.id.input_password)

        val password = passwordView.text.toString()
        // Precondition: the activity's email must be set before this screen is used, or this
        // throws.
        val email = authActivity.email!!
        LoginEndpoint.login(email, password, authActivity)
        // A null token means the server answered but gave no token, which the alert treats as
        // wrong credentials, unlike errorHandler, which handles a failed request.
        LoginEndpoint.setTokenHandler { token, _ ->
            val button = requireView().findViewById<Button>(R.id.button_login)
            button.visibility = View.VISIBLE

            when (token) {
                null -> {
                    val title = getString(R.string.auth_password_error_tile)
                    val message = getString(R.string.auth_password_error_message)
                    showAlert(title, message)
                }
                else -> {
                    finalizeLogin(token)
                }
            }
        }
        LoginEndpoint.setErrorHandler {
            val button = requireView().findViewById<Button>(R.id.button_login)
            button.visibility = View.VISIBLE
            showAlert("Error", "Something went wrong, please try again later")
        }
    }

    private fun finalizeLogin(token: String) {
        val authActivity = activity as AuthActivity

        // The token is saved before MainActivity starts, so the new activity can read it.
        // Finishing AuthActivity removes it from the back stack.
        SharedPreferencesUtil.setToken(authActivity, token)

        startActivity(Intent(authActivity, MainActivity::class.java))
        authActivity.finish()
    }
}
