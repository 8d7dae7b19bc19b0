/*
 * Drives AuthActivity's pager of sign-in pages the way a person would: each test launches the
 * activity, types into its fields, taps its buttons, and then waits on the pager's current item, a
 * shown alert or the next started activity, because the pages only move once a backend reply has
 * come back. Results are checked on both sides: what SharedPreferencesUtil stored (token, server
 * name) and what the backend recorded (signed-in tokens, mailbox, request lines). Web-page sign-in
 * is driven by calling AuthWebFragment's handlers through the web view's bridge, as the page's
 * script would. The asserts show page 0 as the email page, 1 as the magic-link page, 3 as the
 * sent-link page and 4 as the page holding the web view.
 */
package com.dornetec

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.dornetec.controllers.auth.AuthWebFragment
import com.dornetec.utils.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.createManifestProviders

// Jobs 3 to 7: the auth screens, against the stand-in backend.
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * Reads the pager's current item, so a test can compare it with the page indices the flow
     * should reach.
     */
    private val AuthActivity.page get() = findViewById<ViewPager>(R.id.auth_pager).currentItem

    /**
     * setText puts the text in place without any key events, so the Enter path has to dispatch its
     * own KeyEvent.
     */
    private fun AuthActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * performClick runs the click listener at once, but any outcome that depends on a reply still
     * needs a waitFor.
     */
    private fun AuthActivity.tap(id: Int) = findViewById<View>(id).performClick()

    /** The auth screen on the page that `go` navigates to, with the email of the step before. */
    private fun auth(email: String?, go: AuthActivity.() -> Unit) =
        launch(AuthActivity::class.java).apply { this.email = email; go() }

    /**
     * Tapping next posts the email, and only the reply moves the pager, which is why the test
     * waits for page 1 before reading the email, the method and the new title.
     */
    @Test
    fun emailAsksForTheLoginMethodAndGoesToTheMagicLinkPage() {
        val auth = launch(AuthActivity::class.java)
        assertEquals(auth.getString(R.string.title_auth_email), auth.text(R.id.auth_title))
        auth.type(R.id.input_email, PAT)
        auth.tap(R.id.button_next)
        waitFor { auth.page == 1 }
        assertEquals(PAT, auth.email)
        assertEquals("password", auth.method)
        assertEquals(auth.getString(R.string.title_auth_magic_link), auth.text(R.id.auth_title))
    }

    /**
     * An unknown email sent with Enter gives the email error alert and stays on page 0. A request
     * that fails outright gives the generic "Error" alert instead.
     */
    @Test
    fun enterOnAnUnknownEmailGivesTheEmailAlert_aFailureTheErrorAlert() {
        val auth = launch(AuthActivity::class.java)
        auth.type(R.id.input_email, "nobody@acme.example")
        auth.findViewById<EditText>(R.id.input_email).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        waitFor { alert() != null }
        assertEquals(auth.getString(R.string.auth_email_error_title), alertTitle())
        assertEquals(0, auth.page)

        // Dismissing the first alert makes the next wait depend on a new dialog rather than the
        // one already open.
        alert()!!.dismiss()
        // Hosts are built from the server name (RulesTest maps "qa" to eu-west-1-dev-qa-… hosts),
        // so this name sends the next request to hosts where it fails.
        SharedPreferencesUtil.setServerName(app, "unreachable")
        auth.tap(R.id.button_next)
        waitFor { alert() != null }
        assertEquals("Error", alertTitle())
    }

    @Test
    fun magicLinkIsMailedAndItsCodeSignsInOnce_orSignInAnotherWay() {
        val auth = launch(AuthActivity::class.java)
        auth.type(R.id.input_email, MO)
        auth.tap(R.id.button_next)
        waitFor { auth.page == 1 }
        // The manual button jumps straight to page 4 and loads the SSO URL that the sign-in reply
        // gave for this email.
        auth.tap(R.id.button_manual)
        assertEquals(4, auth.page)
        assertEquals("https://app.acme.example/sso/102", auth.webView.lastUrl())

        // Going back to the magic-link page and sending the link lands on page 3. There the
        // address is the one part of the text carrying a ForegroundColorSpan, which the test cuts
        // out and trims.
        auth.navigateToMagicLink()
        auth.tap(R.id.button_send_magic_link)
        waitFor { auth.page == 3 }
        val text = auth.findViewById<TextView>(R.id.text_send_email_to).text as Spanned
        val span = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        assertEquals(MO, text.substring(text.getSpanStart(span), text.getSpanEnd(span)).trim())

        // The mailbox holds the link mailed to that address. Onboarding is switched off so that
        // MainActivity routes the link on to AuthActivity rather than to onboarding. That
        // AuthActivity exchanges the code and starts MainActivity with a token the backend counts
        // as signed in.
        val mail = backend().mailbox.getValue(MO)
        SharedPreferencesUtil.setOnboarding(app, false)
        val main = launch(MainActivity::class.java, link(mail))
        val toAuth = shadowOf(main).nextStartedActivity
        val signIn = launch(AuthActivity::class.java, toAuth)
        waitFor { started(signIn) != null }
        assertEquals(MainActivity::class.java.name, started(signIn))
        assertTrue(backend().isSignedIn(SharedPreferencesUtil.token(app)))

        // Replaying the same intent gives the failure alert, so a code signs in only once.
        launch(AuthActivity::class.java, toAuth)
        waitFor { alert() != null }
        assertEquals("That didn't work...", alertTitle())
    }

    @Test
    fun openMailAppOpensAMailAppOrAlerts() {
        val auth = auth(null) { navigateToCheckMagicLink() }
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that nothing resolves. With no mail app registered, the tap has to end in the check-link
        // error alert.
        shadowOf(app).checkActivities(true)
        auth.tap(R.id.button_open_mail)
        assertEquals(auth.getString(R.string.auth_check_magic_link_error_title), alertTitle())

        val mail = ComponentName("example.mail", "example.mail.Inbox")
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        // CATEGORY_DEFAULT is needed because an implicit startActivity only matches filters that
        // declare it. Once this filter is added, the same tap starts the mail app intent.
        shadowOf(app.packageManager).addIntentFilterForActivity(mail,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_APP_EMAIL); addCategory(Intent.CATEGORY_DEFAULT) })
        auth.tap(R.id.button_open_mail)
        assertTrue(shadowOf(auth).nextStartedActivity.hasCategory(Intent.CATEGORY_APP_EMAIL))
    }

    /**
     * A wrong password alerts and leaves token() as the empty string, which is what it returns
     * when nothing is stored. The right password then stores a token and starts MainActivity.
     */
    @Test
    fun passwordSignsInAndStoresTheToken_aWrongOneAlerts() {
        val auth = auth(PAT) { navigateToPassword() }
        auth.type(R.id.input_password, "wrong")
        auth.tap(R.id.button_login)
        waitFor { alert() != null }
        assertEquals(auth.getString(R.string.auth_password_error_tile), alertTitle())
        assertEquals("", SharedPreferencesUtil.token(app))

        auth.type(R.id.input_password, "open sesame")
        auth.tap(R.id.button_login)
        waitFor { started(auth) != null }
        assertEquals(MainActivity::class.java.name, started(auth))
        assertTrue(backend().isSignedIn(SharedPreferencesUtil.token(app)))
    }

    /**
     * Recovery opens page 4 with its own title and the backend's password page. The page's
     * completeSSOHandler call with an accessToken stores that exact string and starts the next
     * activity.
     */
    @Test
    fun recoverPasswordOpensTheRecoveryPageWithItsTitle_aBackendPage() {
        val auth = auth(PAT) { navigateToPassword() }
        auth.tap(R.id.button_recover_password)
        assertEquals(4, auth.page)
        assertEquals(auth.getString(R.string.title_recover_password), auth.text(R.id.auth_title))
        assertEquals("https://app.acme.example/account/password/new", auth.webView.lastUrl())

        auth.webView.bridge<AuthWebFragment>().completeSSOHandler("""{"accessToken": "recovered"}""")
        waitFor { started(auth) != null }
        assertEquals("recovered", SharedPreferencesUtil.token(app))
    }

    /**
     * A claim intent carries fragmentIndex 13 and a url. Reading the cookie back as
     * "Authorization=" shows that its value is emptied, not removed, before the page loads.
     */
    @Test
    fun claimLinkLoadsWithTheCookieClearedAndTheBackendPageSignsIn() {
        CookieManager.getInstance().setCookie("https://app.acme.example", "Authorization=old")
        val claim = Intent().putExtra("fragmentIndex", 13).putExtra("url", "https://app.acme.example/invitations/x1")
        val auth = launch(AuthActivity::class.java, claim)
        waitFor { auth.webView?.lastUrl() != null }
        assertEquals(4, auth.page)
        assertEquals("https://app.acme.example/invitations/x1", auth.webView.lastUrl())
        assertEquals("Authorization=", CookieManager.getInstance().getCookie("https://app.acme.example"))

        // An error reply shows its message in an alert, and no token is stored and nothing is
        // started. An accessToken reply stores it, starts MainActivity and finishes the activity.
        auth.webView.bridge<AuthWebFragment>().completeSSOHandler("""{"error": "SSO failed"}""")
        assertEquals("SSO failed", alert()?.let { shadowOf(it).message.toString() })
        assertNull(started(auth))
        assertFalse(SharedPreferencesUtil.hasToken(app))

        auth.webView.bridge<AuthWebFragment>().completeSSOHandler("""{"accessToken": "sso-token"}""")
        assertEquals("sso-token", SharedPreferencesUtil.token(app))
        assertEquals(MainActivity::class.java.name, started(auth))
        assertTrue(auth.isFinishing)
    }

    /**
     * The handlers of the very same fragment object ignore calls while the activity's uri is on
     * another host: the forged token is not stored and the page stays 4. After uri moves to the
     * backend's host, redirectLoginHandler clears the token and returns to page 0.
     */
    @Test
    fun webSignInHandlersActOnlyFromTheBackendsOwnPages() {
        val auth = launch(AuthActivity::class.java)
        SharedPreferencesUtil.setToken(app, "earlier")
        auth.uri = android.net.Uri.parse("https://elsewhere.example/sso")
        auth.navigateToWeb()
        val page = auth.webView.bridge<AuthWebFragment>()
        page.completeSSOHandler("""{"accessToken": "forged"}""")
        page.redirectLoginHandler("{}")
        assertEquals("earlier", SharedPreferencesUtil.token(app))
        assertEquals(4, auth.page)

        auth.uri = android.net.Uri.parse("https://app.acme.example/sso/103")
        auth.navigateToWeb()
        page.redirectLoginHandler("{}")
        assertFalse(SharedPreferencesUtil.hasToken(app))
        assertEquals(0, auth.page)
    }

    /**
     * The test builds its own controller so that it can recreate the activity while the sign-in
     * request is in flight, calling backend() and createManifestProviders first itself. After the
     * reply arrives, the new instance is still on page 0, so the reply meant for the old one was
     * dropped, and navigation works on the new instance's fragments.
     */
    @Test
    fun afterRecreationPagesSwitchOnTheShownFragments_anEarlierReplyIsDropped() {
        backend()
        createManifestProviders(app)
        val controller = Robolectric.buildActivity(AuthActivity::class.java).setup()
        controller.get().type(R.id.input_email, PAT)
        awaitReplies("/auth/sign_in") {
            controller.get().tap(R.id.button_next)
            controller.recreate()
        }
        val auth = controller.get()
        assertEquals(0, auth.page)
        auth.uri = android.net.Uri.parse("https://app.acme.example/sso/103")
        auth.navigateToWeb()
        assertEquals(4, auth.page)
        assertEquals("https://app.acme.example/sso/103", auth.webView.lastUrl())
    }

    /**
     * Setting "staging" switches every host to eu-west-1-dev-staging-…: the web host for sso and
     * the aditus host for the sign-in POST, which the backend logs as "METHOD host path". Reset
     * removes the name. The wait is on sso because it only returns to the production host once the
     * new reply has come back.
     */
    @Test
    fun serverChangeUsesThatServersHosts_resetTheProductionHosts() {
        val auth = auth(null) { navigateToServer() }
        auth.type(R.id.input_server, "staging")
        auth.tap(R.id.button_change)
        assertEquals("staging", SharedPreferencesUtil.serverName(app))
        assertEquals(0, auth.page)
        auth.type(R.id.input_email, SAM)
        auth.tap(R.id.button_next)
        waitFor { auth.page == 1 }
        assertEquals("https://eu-west-1-dev-staging-web.acme.example/sso/103", auth.sso)
        assertTrue(backend().requests.contains("POST eu-west-1-dev-staging-aditus.acme.example /auth/sign_in"))

        auth.navigateToServer()
        auth.tap(R.id.button_reset_server)
        assertFalse(SharedPreferencesUtil.hasServerName(app))
        auth.navigateToEmail()
        auth.tap(R.id.button_next)
        waitFor { auth.sso == "https://app.acme.example/sso/103" }
        assertNotNull(auth.method)
    }
}
