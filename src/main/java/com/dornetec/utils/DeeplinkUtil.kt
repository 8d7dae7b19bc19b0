/*
 * Maps a deeplink Uri to a FragmentIndex by reading up to three of its path segments. For
 * invitations, accounts and account paths it first calls TokenUtil.invalidateToken, which notifies
 * the logout endpoint and deletes the stored token, and only then returns an auth screen index.
 */
package com.dornetec.utils

import android.net.Uri
import androidx.appcompat.app.AppCompatActivity

class DeeplinkUtil {
    companion object {
        /**
         * Examples: /feedback/requests gives MODAL_ASK_FEEDBACK, /goals/42 gives HOME_DETAIL,
         * /account/password gives RECOVER_PASSWORD, and a null Uri or an empty path gives HOME.
         */
        fun getSelectedFragmentIndexFromDeeplink(appCompatActivity: AppCompatActivity, data: Uri?): Int {
            return when (pathFromUrl(data, 0)) {
                Constants.Deeplinks.INVITATIONS -> {
                    TokenUtil.invalidateToken(appCompatActivity)
                    Constants.FragmentIndex.CLAIM_ACCOUNT
                }

                Constants.Deeplinks.ACCOUNTS -> {
                    TokenUtil.invalidateToken(appCompatActivity)
                    Constants.FragmentIndex.MAGIC_LINK
                }

                Constants.Deeplinks.PEOPLE -> Constants.FragmentIndex.PEOPLE

                Constants.Deeplinks.ONEONONES -> Constants.FragmentIndex.ONE_ON_ONE

                Constants.Deeplinks.NOTIFICATIONS -> Constants.FragmentIndex.NOTIFICATIONS

                Constants.Deeplinks.PUBLIC -> Constants.FragmentIndex.PUBLIC

                Constants.Deeplinks.FEEDBACK,
                Constants.Deeplinks.GOALS,
                Constants.Deeplinks.REPORTS,
                Constants.Deeplinks.REVIEWS -> when (pathFromUrl(data, 1)) {
                    Constants.Deeplinks.REQUESTS -> Constants.FragmentIndex.MODAL_ASK_FEEDBACK

                    else -> Constants.FragmentIndex.HOME_DETAIL
                }

                // Here the index is read from segment 2, so segment 1 is skipped:
                // /user/x/notifications gives MODAL_NOTIFICATIONS, and any other path, including
                // one that is too short, gives MODAL_SETTINGS.
                Constants.Deeplinks.USER -> when (pathFromUrl(data, 2)) {
                    Constants.Deeplinks.NOTIFICATIONS -> Constants.FragmentIndex.MODAL_NOTIFICATIONS

                    else -> Constants.FragmentIndex.MODAL_SETTINGS
                }

                // The token is cleared for every account path, both before password recovery and
                // before email sign-in.
                Constants.Deeplinks.ACCOUNT -> {
                    TokenUtil.invalidateToken(appCompatActivity)
                    when (pathFromUrl(data, 1)) {
                        Constants.Deeplinks.PASSWORD -> Constants.FragmentIndex.RECOVER_PASSWORD

                        else -> Constants.FragmentIndex.EMAIL
                    }
                }

                else -> Constants.FragmentIndex.HOME
            }
        }

        /**
         * Returns "" rather than null when the Uri is null or the index is out of range, so the
         * callers' when branches fall through to their else cases.
         */
        fun pathFromUrl(data: Uri?, index: Int): String? {
            // The range check keeps get from throwing, and == true turns a null chain into false.
            return if (data?.pathSegments?.indices?.contains(index) == true) {
                data?.pathSegments?.get(index)
            } else {
                ""
            }
        }
    }
}
