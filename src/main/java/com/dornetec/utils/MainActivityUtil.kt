/*
 * Navigation helpers that take MainActivity: a bottom action sheet with settings, legal and logout
 * options, and launchers for the auth, onboarding, home modal and public screens. Each one passes
 * its data through intent extras keyed by Constants.IntentExtras. The auth, onboarding and public
 * launchers finish MainActivity after starting the new screen, so it leaves the back stack.
 * loadHomeModal does not finish it, so going back returns to MainActivity.
 */
package com.dornetec.utils

import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dornetec.AuthActivity
import com.dornetec.HomeModalActivity
import com.dornetec.MainActivity
import com.dornetec.OnboardingActivity
import com.dornetec.PublicActivity
import com.dornetec.R

class MainActivityUtil {
    companion object {

        fun loadSettingsActionSheet(activity: MainActivity) {
            val view = activity.layoutInflater.inflate(R.layout.action_sheet, null)
            val sheet = BottomSheetDialog(activity)

            sheet.setContentView(view)

            // These ids must exist in action_sheet. Assigning a null platform result to a non-null
            // Button throws at this point.
            val settingsButton: Button = view.findViewById(R.id.action_button_settings)
            val legalOptionButton: Button = view.findViewById(R.id.action_button_legal)
            val logoutOption: Button = view.findViewById(R.id.action_button_logout)
            // Opens the settings modal through loadHomeModal, which ignores the null link and
            // builds the settings URL itself.
            settingsButton.setOnClickListener {
                MainActivityUtil.loadHomeModal(activity, Constants.FragmentIndex.MODAL_SETTINGS, null)
                sheet.dismiss()
            }

            legalOptionButton.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Constants.Home.LEGAL))
                activity.startActivity(intent)
                sheet.dismiss()
            }

            // Dismisses the sheet before logout so the dialog is not left attached to an activity
            // that may be torn down.
            logoutOption.setOnClickListener {
                sheet.dismiss()
                activity.logout()
            }

            sheet.show()
        }

        /**
         * Calls invalidateUser first. The deeplink extras are added only when a Uri is given.
         * Computing the index can itself clear the token and call the logout endpoint for
         * invitations, accounts and account paths.
         */
        fun loadAuthActivity(activity: MainActivity, deeplinkUri: Uri? = null) {
            activity.invalidateUser()
            val intent = Intent(activity, AuthActivity::class.java)
            if (deeplinkUri != null) {
                intent.putExtra(Constants.IntentExtras.FRAGMENT_INDEX, DeeplinkUtil.getSelectedFragmentIndexFromDeeplink(activity, deeplinkUri))
                intent.putExtra(Constants.IntentExtras.URL, deeplinkUri.toString())
            }
            activity.startActivity(intent)
            activity.finish()
        }

        fun loadOnboardingActivity(activity: MainActivity) {
            val intent = Intent(activity, OnboardingActivity::class.java)
            activity.startActivity(intent)
            activity.finish()
        }

        fun loadHomeModal(activity: MainActivity, fragmentIndex: Int, mLink: String?) {
            var link: String? = mLink
            when (fragmentIndex) {
                Constants.FragmentIndex.MODAL_SETTINGS -> {
                    link = EndpointUtil.openPage(activity, "https://app.acme.example/user/settings/profile", "/user/settings/profile")
                }
                Constants.FragmentIndex.MODAL_ASK_FEEDBACK -> {
                    link = EndpointUtil.openPage(activity, "https://app.acme.example/feedback/requests/new", "/feedback/requests/new")
                }
            }
            
            val intent = Intent(activity, HomeModalActivity::class.java)
            intent.putExtra(Constants.IntentExtras.URL_STRING, link)
            activity.startActivity(intent)
        }

        fun loadPublicModal(activity: MainActivity, url: String?) {
            val intent = Intent(activity, PublicActivity::class.java)
            intent.putExtra(Constants.IntentExtras.URL_STRING, url)
            activity.startActivity(intent)
            activity.finish()
        }
    }
}
