/*
 * Starts with the push set-up that the application and MainActivity perform, then pins down the
 * rules the other tests build on. These are the fragment index for each deeplink path, the hosts
 * chosen by the stored server name, and how endpoints report a failed request or an unusable
 * reply. An activity that is built but never created serves only as the Context these utilities
 * take.
 */
package com.dornetec

import android.app.NotificationManager
import android.net.Uri
import com.batch.android.Batch
import com.batch.android.Config
import com.dornetec.endpoints.BadgeCountEndpoint
import com.dornetec.endpoints.LoginEndpoint
import com.dornetec.utils.Constants
import com.dornetec.utils.DeeplinkUtil
import com.dornetec.utils.EndpointUtil
import com.dornetec.utils.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Job 14: the push set-up; then the rules the jobs rest on: deeplink indices, hosts by server name, and the
// endpoints' error paths.
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * by lazy builds the activity on first use, inside the test that needs it, and it only ever
     * serves as a Context.
     */
    private val activity by lazy { Robolectric.buildActivity(AuthActivity::class.java).get() }

    /**
     * The stale config, settings and channel override are cleared first, so every value checked
     * comes from this onCreate call. Launching MainActivity then registers the channel with
     * NotificationManager.
     */
    @Test
    fun theApplicationConfiguresPush_mainActivityCreatesTheChannel() {
        Batch.setConfig(Config("stale"))
        Batch.Push.settings.clear()
        Batch.Push.getChannelsManager().setChannelIdOverride(null)
        (app as Dornetec).onCreate()
        assertEquals("YOUR_BATCH_API_KEY", Batch.config?.apiKey)
        assertEquals(app.getColor(R.color.colorNotification), Batch.Push.settings["notificationsColor"])
        assertEquals(R.drawable.ic_logo_notification, Batch.Push.settings["smallIconResourceId"])
        assertNotNull(Batch.Push.settings["largeIcon"])
        assertEquals(Constants.RemoteNotification.CHANNEL_ID, Batch.Push.getChannelsManager().channelId)

        launch(MainActivity::class.java)
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel(Constants.RemoteNotification.CHANNEL_ID))
    }

    /**
     * mapOf keeps insertion order, and every index below 10 comes before the first one at 10 or
     * above. The token set once stays in place through the lower indices, and once an auth path
     * clears it, it stays cleared, which keeps the hasToken check right for each entry. The path
     * doubles as the assertion message, and a null uri maps to 0.
     */
    @Test
    fun deeplinkPathsMapToFragmentIndices_authLinksDropTheToken() {
        val indices = mapOf(null to 0, "/" to 0, "/People" to 0, "/people/1" to 2, "/1-1s" to 3, "/notifications" to 4,
            "/public/r" to 9, "/feedback" to 1, "/reports/2" to 1, "/goals/requests" to 8, "/user/1/notifications" to 6,
            "/user/1" to 7, "/account" to 10, "/account/password/edit" to 12, "/accounts/magic_link/c" to 11,
            "/invitations/i" to 13)
        SharedPreferencesUtil.setToken(app, "kept")
        for ((path, index) in indices) {
            val uri = path?.let { Uri.parse("https://app.acme.example$it") }
            assertEquals(path, index, DeeplinkUtil.getSelectedFragmentIndexFromDeeplink(activity, uri))
            assertEquals(path, index < 10, SharedPreferencesUtil.hasToken(app))
        }
    }

    /**
     * With no server name set, production hosts are used and openPage returns the given URL
     * unchanged. With "qa" set, each host becomes eu-west-1-dev-qa-…, and openPage builds the qa
     * web host plus "/x".
     */
    @Test
    fun endpointsUseTheStoredServersHosts_orTheProductionHosts() {
        val endpoints = listOf(EndpointUtil::baseUrl, EndpointUtil::login, EndpointUtil::logout,
            EndpointUtil::exchangeToken, EndpointUtil::sendMagicLink, EndpointUtil::profile)
        assertEquals(listOf("https://app.acme.example", "https://auth.acme.example/auth/sign_in",
            "https://auth.acme.example/auth/sign_out", "https://auth.acme.example/auth/tokens?auth_code=",
            "https://auth.acme.example/auth/magic_link", "https://next.acme.example/graph/query"),
            endpoints.map { it(activity) })
        assertEquals("https://app.acme.example/goals", EndpointUtil.openPage(activity, "https://app.acme.example/goals", "/x"))

        SharedPreferencesUtil.setServerName(app, "qa")
        assertEquals(listOf("https://eu-west-1-dev-qa-web.acme.example", "https://eu-west-1-dev-qa-aditus.acme.example/auth/sign_in",
            "https://eu-west-1-dev-qa-aditus.acme.example/auth/sign_out",
            "https://eu-west-1-dev-qa-aditus.acme.example/auth/tokens?auth_code=",
            "https://eu-west-1-dev-qa-aditus.acme.example/auth/magic_link", "https://eu-west-1-dev-qa-next.acme.example/graph/query"),
            endpoints.map { it(activity) })
        assertEquals("https://eu-west-1-dev-qa-web.acme.example/x", EndpointUtil.openPage(activity, "https://app.acme.example/goals", "/x"))
    }

    /**
     * The token handler throws, so any reply reaching it fails the test. An unreachable host has
     * to end in the error handler. Back on the production hosts, the badge reply for a revoked
     * token goes to the error handler, and count staying -1 shows that the badge handler never
     * ran.
     */
    @Test
    fun endpointsSendAFailureOrAMalformedReplyToTheirErrorHandler() {
        backend()
        var failed = false
        LoginEndpoint.setTokenHandler { _, _ -> throw AssertionError("no reply was expected") }
        LoginEndpoint.setErrorHandler { failed = true }
        SharedPreferencesUtil.setServerName(app, "unreachable")
        LoginEndpoint.login(PAT, "open sesame", activity)
        waitFor { failed }

        var malformed = false
        var count: Int? = -1
        BadgeCountEndpoint.setBadgeCountHandler { count = it }
        BadgeCountEndpoint.setErrorHandler { malformed = true }
        SharedPreferencesUtil.invalidateServerName(app)
        BadgeCountEndpoint.badgeCount(activity, "revoked")
        waitFor { malformed }
        assertEquals(-1, count)
    }
}
