/*
 * Base for the auth screens: subclasses override appear to update the host AuthActivity when they
 * are shown, and share showAlert, which shows a titled dialog with one dismiss button.
 */
package com.dornetec.controllers.auth

import android.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dornetec.AuthActivity
import com.dornetec.R

open class AuthFragment : Fragment() {
    open fun appear(activity: AuthActivity) {}

    open fun showAlert(title: String, message: String) {
        // The cast throws if the fragment is detached or hosted by any activity other than
        // AuthActivity.
        val authActivity = activity as AuthActivity

        val alertDialogBuilder = AlertDialog.Builder(authActivity)
        // Not cancelable, so only the OK button closes the dialog.
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_title_ok)) { di, _ -> di.dismiss() }

        val alertDialog = alertDialogBuilder.create()
        alertDialog.setTitle(title)

        alertDialog.show()
    }
}
