/*
 * Robolectric tests for the activities that show a web page from the "urlString" extra, and for
 * the WebFragment methods a page calls through the `android` bridge. Each test launches activities
 * with the TestSupport helpers, calls the bridge methods directly with JSON strings, and reads
 * back views, started activities and the WebView shadow's last loaded URL. The bridge tests call
 * signIn() before launching MainActivity, because the token they store in SharedPreferencesUtil is
 * the state redirectLoginHandler later clears.
 */
package com.dornetec

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.dornetec.controllers.WebFragment
import com.dornetec.controllers.WebViewHandlers
import com.dornetec.utils.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Job 12: the home modal and the public page, and job 13: the JavaScript bridge.
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    /**
     * Puts the URL under "urlString", the extra the activities read (assertOpened checks the same
     * key). launch() runs the activity through resume, so its page is loaded by the time this
     * returns.
     */
    private fun modal(url: String) =
        launch(HomeModalActivity::class.java, Intent(app, HomeModalActivity::class.java).putExtra("urlString", url))

    private fun public(url: String) =
        launch(PublicActivity::class.java, Intent(app, PublicActivity::class.java).putExtra("urlString", url))

    @Test
    fun homeModalLoadsItsUrlWithTheTitleReset() {
        val modal = modal("https://app.acme.example/user/7/notifications")
        assertEquals("https://app.acme.example/user/7/notifications", modal.webView.lastUrl())
        assertEquals(modal.getString(R.string.title_loading), modal.text(R.id.title))
        assertEquals(View.GONE, modal.findViewById<View>(R.id.action_button).visibility)
        assertEquals(View.GONE, modal.findViewById<View>(R.id.back_button).visibility)
    }

    @Test
    fun publicPageLoadsOnlyEndpointUrls_closeReturnsToTheApp() {
        // The host is in upper case but the page still loads, so the host check ignores case.
        val page = public("https://APP.acme.example/public/report-1")
        assertEquals("https://APP.acme.example/public/report-1", page.webView.lastUrl())
        // A different host, an explicit :443 (even though it is the https default) and plain http
        // each leave the last URL empty, meaning nothing was loaded.
        assertEquals("", public("https://elsewhere.example/public/report-1").webView.lastUrl())
        assertEquals("", public("https://app.acme.example:443/public/report-1").webView.lastUrl())
        assertEquals("", public("http://app.acme.example/public/report-1").webView.lastUrl())

        val close = page.findViewById<TextView>(R.id.action_button)
        assertEquals(page.getString(R.string.button_title_close), close.text.toString())
        // Close both starts MainActivity and finishes the public page.
        close.performClick()
        assertEquals(MainActivity::class.java.name, started(page))
        assertTrue(page.isFinishing)
    }

    @Test
    fun homeModalAndPublicPageKeepOnePageAcrossRecreation() {
        for (type in listOf(HomeModalActivity::class.java, PublicActivity::class.java)) {
            val url = "https://app.acme.example/public/report-1"
            // setup() drives the activity to resumed; recreate() then destroys it and rebuilds it
            // from saved state. The single fragment afterwards shows that the restored fragment is
            // reused rather than a second one added, and the new WebView loads the same URL.
            val controller = Robolectric.buildActivity(type, Intent(app, type).putExtra("urlString", url)).setup()
            controller.recreate()
            assertEquals(1, controller.get().supportFragmentManager.fragments.size)
            assertEquals(url, controller.get().webView.lastUrl())
        }
    }

    @Test
    fun thePageSetsTheTitleShowsOrHidesTheBarsAndRedirectsToLogin() {
        signIn()
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.navigation_people).performClick()
        idle()
        val people = main.findViewById<View>(R.id.tool_bar_people)
        // The `android` interface is the fragment itself, so calling its methods does what the
        // page's JavaScript would do. Index 2 is taken to be the People tab's fragment.
        val page = main.supportFragmentManager.fragments[2].requireView().findViewById<WebView>(R.id.webView).bridge<WebFragment>()
        val nav = main.findViewById<View>(R.id.nav_view)
        assertEquals(main.getString(R.string.title_people), people.findViewById<TextView>(R.id.title).text.toString())
        page.topNavigationTitleHandler("""{"title": "Alex Doe"}""")
        assertEquals("Alex Doe", people.findViewById<TextView>(R.id.title).text.toString())

        page.topNavigationHandler("""{"visibility": "hidden"}""")
        assertEquals(View.GONE, people.visibility)
        page.bottomNavigationHandler("""{"visibility": "hidden"}""")
        assertEquals(View.GONE, nav.visibility)
        page.modalHandler("""{"visibility": "visible"}""")
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(people.visibility, nav.visibility))
        // With no visibility key the parsed value is null, and both bars are hidden again.
        page.modalHandler("{}")
        assertEquals(listOf(View.GONE, View.GONE), listOf(people.visibility, nav.visibility))

        // This both starts AuthActivity and removes the stored token.
        page.redirectLoginHandler()
        assertEquals(AuthActivity::class.java.name, started(main))
        assertFalse(SharedPreferencesUtil.hasToken(app))
    }

    @Test
    fun actionAndBackButtonsPopGoBackDismissOrCallThePage() {
        signIn()
        val main = launch(MainActivity::class.java)
        main.pushHomeDetailFragment("https://app.acme.example/goals/1")
        idle()
        val webView = main.supportFragmentManager.fragments[1].requireView().findViewById<WebView>(R.id.webView)
        val page = webView.bridge<WebFragment>()
        val bar = main.findViewById<View>(R.id.tool_bar_homedetail)
        // The back button takes the given title as its text, and the visible indicator puts a
        // drawable at its left.
        page.topNavigationBackButtonHandler("""{"visibility": "visible", "title": "Goals", "action": "back", "indicator": "visible"}""")
        val back = bar.findViewById<TextView>(R.id.back_button)
        assertEquals("Goals", back.text.toString())
        assertTrue(back.compoundDrawables[0] != null)
        // With history available, a click on a "back" action is expected to call goBack exactly
        // once.
        shadowOf(webView).setCanGoBack(true)
        back.performClick()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        // A custom action name becomes a javascript: URL loaded into the same WebView, which calls
        // the page's function of that name.
        page.topNavigationActionButtonHandler("""{"visibility": "visible", "title": "Save", "action": "saveGoal"}""")
        val action = bar.findViewById<TextView>(R.id.action_button)
        assertEquals(View.VISIBLE, action.visibility)
        action.performClick()
        assertEquals("javascript:saveGoal()", webView.lastUrl())

        // Hidden gives INVISIBLE rather than GONE. performClick still fires on an invisible view,
        // so "pop" returns to fragment index 0.
        page.topNavigationActionButtonHandler("""{"visibility": "hidden", "action": "pop"}""")
        assertEquals(View.INVISIBLE, action.visibility)
        action.performClick()
        idle()
        assertEquals(0, main.currentFragmentIndex)

        // Pushing a new detail page resets the title to loading and hides both buttons, even
        // though this page had set its own title.
        page.topNavigationTitleHandler("""{"title": "Goal 1"}""")
        main.pushHomeDetailFragment("https://app.acme.example/goals/2")
        assertEquals(main.getString(R.string.title_loading), bar.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(listOf(View.GONE, View.GONE), listOf(back.visibility, action.visibility))

        // The "dismiss" action and dismissModalHandler each finish the modal activity.
        val modal = modal("https://app.acme.example/user/settings/profile")
        val modalPage = modal.webView.bridge<WebFragment>()
        modalPage.topNavigationActionButtonHandler("""{"visibility": "visible", "title": "Done", "action": "dismiss"}""")
        modal.findViewById<View>(R.id.action_button).performClick()
        assertTrue(modal.isFinishing)
        val other = modal("https://app.acme.example/user/7/notifications")
        other.webView.bridge<WebFragment>().dismissModalHandler("{}")
        assertTrue(other.isFinishing)
    }

    @Test
    fun handlerObjectsParseTheirKeys_missingOnesAreNull() {
        val full = WebViewHandlers.parseHandlerObject(
            """{"visibility": "visible", "title": "T", "action": "a", "indicator": "visible", "accessToken": "k", "error": "e"}""")
        assertEquals(listOf("visible", "T", "a", "visible", "k", "e"),
            listOf(full.visibility, full.title, full.action, full.indicator, full.accessToken, full.error))
        val empty = WebViewHandlers.parseHandlerObject("{}")
        // The elvis chain is null only when every field is null, so this checks that each missing
        // key gives null.
        assertNull(empty.visibility ?: empty.title ?: empty.action ?: empty.indicator ?: empty.accessToken ?: empty.error)
    }
}
