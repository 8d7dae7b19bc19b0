/*
 * Auth screen shown after a magic link is requested: it tells the user which address the link went
 * to and offers a button that opens an email app. onViewCreated only wires the mail button. appear
 * sets the title and the description and enables the back button each time the fragment becomes
 * visible.
 */
package com.dornetec.controllers.auth

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dornetec.AuthActivity
import com.dornetec.R

class AuthCheckMagicLinkFragment : AuthFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_auth_check_magic_link, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.button_open_mail)
            .setOnClickListener { openMailApp() }
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setupDescription(activity: AuthActivity) {
        val context = activity.baseContext
        // With no email the span still stays valid and covers only the separating space.
        val email = activity.email ?: ""
        val startText = context.getString(R.string.text_send_email_to)
        val endText = context.getString(R.string.text_click_email_link)
        val text = "$startText $email\n$endText"
        val spannableString = SpannableString(text)
        val color = ContextCompat.getColor(context, R.color.colorSendEmailTo)
        spannableString.setSpan(
            ForegroundColorSpan(color),
            startText.length,
            "$startText $email".length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        activity.findViewById<TextView>(R.id.text_send_email_to)
            .setText(spannableString, TextView.BufferType.SPANNABLE)
    }

    override fun appear(activity: AuthActivity) {
        val titleView = activity.findViewById<TextView>(R.id.auth_title)
        titleView?.text = activity.getString(R.string.title_auth_check_magic_link)
        setupDescription(activity)
        activity.showBackbutton(true)
    }

    private fun openMailApp() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_APP_EMAIL)
        // NEW_TASK starts the mail app as its own task rather than on top of the auth screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            showAlert(
                getString(R.string.auth_check_magic_link_error_title),
                getString(R.string.auth_check_magic_link_error_message)
            )
        }

    }

}
