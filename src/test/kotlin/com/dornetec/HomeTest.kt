/*
 * Covers MainActivity's home tab and its settings sheet for a signed-in user. home() signs in and
 * creates the activity, checks the loading state before resume, then waits for the profile reply
 * to settle with no alert. The other tests read the profile fields the graph reply fills in, the
 * push identifier handed to Batch, the detail and modal pages the home buttons open, and each
 * action of the settings sheet. Two tests skip home() because they need a profile request that
 * fails or that outlives the activity.
 */
package com.dornetec

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import com.batch.android.Batch
import com.dornetec.utils.Constants
import com.dornetec.utils.SharedPreferencesUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.host.createManifestProviders

// Job 8: the home tab, and job 10: the settings sheet.
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Only create and start run at first, so the test can check the spinner shown and the name
     * hidden before the profile arrives. The wait also ends on an alert, so a failed profile shows
     * up in the alertTitle check rather than as a timeout.
     */
    private fun home(email: String = PAT): MainActivity {
        signIn(email)
        createManifestProviders(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        val main = controller.get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.image_progress).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.text_name).visibility)
        controller.postCreate(null).visible().resume()
        waitFor { main.findViewById<View>(R.id.image_progress).visibility == View.GONE || alert() != null }
        assertNull(alertTitle())
        return main
    }

    @Test
    fun homeShowsTheProfileFromTheGraphAndRegistersThePushUser() {
        // Clearing the identifier first means that the "101" checked afterwards can only have been
        // set by this launch.
        Batch.User.editor().setIdentifier(null).save()
        val main = home()
        assertEquals("Pat Lee", main.text(R.id.text_name))
        assertEquals("PL", main.text(R.id.profile_prefix))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.profile_prefix).visibility)
        assertEquals("Acme Research", main.text(R.id.text_organization))
        assertEquals("Design, Ops", main.text(R.id.text_teams))
        assertEquals("101", Batch.User.identifier)
    }

    /**
     * The first profile has an avatar, so the initials view is gone while its text is still
     * computed, and an empty team list shows as "-". The second profile's single name repeats its
     * one initial, giving "SS".
     */
    @Test
    fun anAvatarHidesTheInitials_oneNameRepeatsItsLetter_noTeamGivesADash() {
        val mo = home(MO)
        assertEquals(View.GONE, mo.findViewById<View>(R.id.profile_prefix).visibility)
        assertEquals("MK", mo.text(R.id.profile_prefix))
        assertEquals("-", mo.text(R.id.text_teams))
        assertEquals("SS", home(SAM).text(R.id.profile_prefix))
    }

    /**
     * The profile query fails for this token, so an "Error" alert shows and nothing starts until
     * OK is tapped. OK then clears the token and starts AuthActivity.
     */
    @Test
    fun aProfileErrorAlertsAndLogsOutOnOk() {
        SharedPreferencesUtil.setOnboarding(app, false)
        SharedPreferencesUtil.setToken(app, "revoked")
        val main = launch(MainActivity::class.java)
        waitFor { alert() != null }
        assertEquals("Error", alertTitle())
        assertNull(started(main))
        alert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { started(main) != null }
        assertEquals(AuthActivity::class.java.name, started(main))
        assertFalse(SharedPreferencesUtil.hasToken(app))
    }

    /**
     * The activity is destroyed before its graph replies are awaited, and no alert appears
     * afterwards, so replies that reach a destroyed activity are dropped.
     */
    @Test
    fun aProfileReplyAfterTheTabsAreGoneIsDropped() {
        signIn()
        createManifestProviders(app)
        awaitReplies("/graph/query", 2) { Robolectric.buildActivity(MainActivity::class.java).create().start().stop().destroy() }
        assertNull(alertTitle())
    }

    /**
     * Fragment 1 is the home detail page. Each button loads its own page into that one web view
     * and makes it current. Ask-feedback opens a modal activity instead.
     */
    @Test
    fun feedbackGoalsReviewsOpenTheDetailPage_askFeedbackTheModal() {
        val main = home()
        val detail = main.supportFragmentManager.fragments[1].requireView().findViewById<WebView>(R.id.webView)
        for ((button, page) in listOf(R.id.button_feedback to "feedback", R.id.button_goals to "goals", R.id.button_reviews to "reviews")) {
            main.findViewById<View>(button).performClick()
            assertEquals(1, main.currentFragmentIndex)
            assertEquals("https://app.acme.example/$page", detail.lastUrl())
        }
        main.findViewById<View>(R.id.button_ask_feedback).performClick()
        assertOpened(main, HomeModalActivity::class.java, "https://app.acme.example/feedback/requests/new")
    }

    /**
     * Each call taps the toolbar button again and takes the newest dialog, so every action is
     * tried on a freshly opened sheet.
     */
    private fun settingsSheet(main: MainActivity): BottomSheetDialog {
        main.findViewById<View>(R.id.tool_bar_home).findViewById<View>(R.id.action_button).performClick()
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    /**
     * Log out closes the sheet, starts AuthActivity, clears the token, the Batch identifier and
     * the site's cookie. The backend's sign-out completes later, hence the final wait.
     */
    @Test
    fun settingsSheetOpensSettingsAndLegal_logOutSignsOutEverywhere() {
        val main = home()
        val token = SharedPreferencesUtil.token(app)
        settingsSheet(main).findViewById<View>(R.id.action_button_settings)!!.performClick()
        assertEquals("https://app.acme.example/user/settings/profile", shadowOf(main).nextStartedActivity.getStringExtra("urlString"))

        settingsSheet(main).findViewById<View>(R.id.action_button_legal)!!.performClick()
        val legal = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, legal.action)
        assertEquals(Constants.Home.LEGAL, legal.dataString)

        val sheet = settingsSheet(main)
        sheet.findViewById<View>(R.id.action_button_logout)!!.performClick()
        assertFalse(sheet.isShowing)
        assertEquals(AuthActivity::class.java.name, started(main))
        assertFalse(SharedPreferencesUtil.hasToken(app))
        assertNull(Batch.User.identifier)
        assertNull(CookieManager.getInstance().getCookie("https://app.acme.example"))
        waitFor { !backend().isSignedIn(token) }
    }
}
