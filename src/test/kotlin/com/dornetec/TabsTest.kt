/*
 * Covers the bottom tabs of a signed-in MainActivity. The tabs show and hide fragments that
 * persist, so a test taps an item, reads currentFragmentIndex, and checks that exactly that
 * fragment is the one not hidden. It then reads the last URL loaded into that fragment's web view.
 * Deeplinks are checked both at launch and as new intents delivered to a running controller,
 * together with the push payload that Batch hands over. Links that open a modal or a public page
 * are checked through the activity they start.
 */
package com.dornetec

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.batch.android.Batch
import com.dornetec.controllers.tabs.PeopleFragment
import com.dornetec.controllers.tabs.PlaygroundFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Job 9: the tabs, and job 11: deeplinks and push, at launch and while running.
@RunWith(RobolectricTestRunner::class)
class TabsTest {
    /**
     * idle() runs after the click so that work the click posts has run before the caller reads the
     * fragments.
     */
    private fun MainActivity.tap(item: Int) {
        findViewById<View>(item).performClick()
        idle()
    }

    /**
     * Tabs hide fragments rather than remove them, so this list should hold exactly the current
     * tab's fragment.
     */
    private fun MainActivity.shown() = supportFragmentManager.fragments.filter { !it.isHidden }

    /**
     * requireView throws if the fragment at that index has no view yet.
     */
    private fun MainActivity.page(index: Int) = supportFragmentManager.fragments[index].requireView().findViewById<WebView>(R.id.webView)

    /**
     * The tab items map to fragment indices 2, 3, 4, 5 and 0. The playground tab loads a local
     * asset while the others load backend pages.
     */
    @Test
    fun switchingTabsShowsOneFragmentAtATime() {
        signIn()
        val main = launch(MainActivity::class.java)
        val tabs = listOf(R.id.navigation_people to 2, R.id.navigation_oneonone to 3, R.id.navigation_notifications to 4,
            R.id.navigation_playground to 5, R.id.navigation_home to 0)
        for ((item, index) in tabs) {
            main.tap(item)
            assertEquals(index, main.currentFragmentIndex)
            assertEquals(listOf(main.supportFragmentManager.fragments[index]), main.shown())
        }
        assertTrue(main.supportFragmentManager.fragments[5] is PlaygroundFragment)
        assertEquals("file:///android_asset/playground.html", main.page(5).lastUrl())
        assertEquals("https://app.acme.example/1-1s", main.page(3).lastUrl())
    }

    /**
     * Tapping the active tab reloads its root page, dropping the people/42 page it was on. Once a
     * detail page has been pushed, the first Home tap returns to it at index 1 and a second tap
     * goes to index 0.
     */
    @Test
    fun tappingTheActiveTabReloadsIt_homeReturnsToALoadedDetailPage() {
        signIn()
        val main = launch(MainActivity::class.java)
        main.tap(R.id.navigation_people)
        main.page(2).loadUrl("https://app.acme.example/people/42")
        main.tap(R.id.navigation_people)
        assertEquals("https://app.acme.example/people", main.page(2).lastUrl())

        main.pushHomeDetailFragment("https://app.acme.example/goals")
        main.tap(R.id.navigation_people)
        main.tap(R.id.navigation_home)
        assertEquals(1, main.currentFragmentIndex)
        main.tap(R.id.navigation_home)
        assertEquals(0, main.currentFragmentIndex)
    }

    /**
     * The badge appears only once the unread-count reply arrives, showing 3. Opening the tab hides
     * it.
     */
    @Test
    fun notificationsBadgeShowsTheUnreadCountAndClearsOnTap() {
        signIn()
        val main = launch(MainActivity::class.java)
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        waitFor { nav.getBadge(R.id.navigation_notifications)?.isVisible == true }
        assertEquals(3, nav.getBadge(R.id.navigation_notifications)!!.number)
        main.findViewById<View>(R.id.navigation_notifications).performClick()
        assertFalse(nav.getBadge(R.id.navigation_notifications)!!.isVisible)
    }

    /**
     * Tab links open their tab at the full link URL, with "reviews" landing on the detail index 1.
     * Two paths open a modal at a different page: goals/requests opens the new feedback request,
     * and user/7 opens the profile settings.
     */
    @Test
    fun deeplinksAtLaunchOpenTheirTabOrModal() {
        signIn()
        val pages = mapOf("people/42" to 2, "1-1s/7" to 3, "notifications" to 4, "reviews/5" to 1)
        for ((path, index) in pages) {
            val main = launch(MainActivity::class.java, link("https://app.acme.example/$path"))
            assertEquals(index, main.currentFragmentIndex)
            assertEquals(listOf(main.supportFragmentManager.fragments[index]), main.shown())
            assertEquals("https://app.acme.example/$path", main.page(index).lastUrl())
        }
        val modals = mapOf("goals/requests" to "feedback/requests/new", "user/7" to "user/settings/profile")
        for ((path, page) in modals) {
            val main = launch(MainActivity::class.java, link("https://app.acme.example/$path"))
            assertOpened(main, HomeModalActivity::class.java, "https://app.acme.example/$page")
        }
    }

    /**
     * A push intent is handed to Batch as the same object. Its dornetec_url picks the tab and
     * page, and a payload without one falls back to notifications. A modal link starts
     * HomeModalActivity, while a public link starts PublicActivity and finishes MainActivity.
     */
    @Test
    fun deeplinksAndPushWhileRunning() {
        signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        controller.newIntent(link("https://app.acme.example/people/9"))
        assertEquals(2, main.currentFragmentIndex)
        assertEquals("https://app.acme.example/people/9", main.page(2).lastUrl())
        assertTrue(main.supportFragmentManager.fragments[2] is PeopleFragment)

        val push = Intent(app, MainActivity::class.java).putExtra("batchPushPayload",
            Bundle().apply { putString("dornetec_data", """{"dornetec_url": "https://app.acme.example/feedback/3"}""") })
        controller.newIntent(push)
        assertSame(push, Batch.lastIntent)
        assertEquals(1, main.currentFragmentIndex)
        assertEquals("https://app.acme.example/feedback/3", main.page(1).lastUrl())

        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("batchPushPayload",
            Bundle().apply { putString("dornetec_data", "{}") }))
        assertEquals(4, main.currentFragmentIndex)
        assertEquals("https://app.acme.example/notifications", main.page(4).lastUrl())

        controller.newIntent(link("https://app.acme.example/user/7/notifications"))
        assertEquals(HomeModalActivity::class.java.name, started(main))
        controller.newIntent(link("https://app.acme.example/public/report-2"))
        assertEquals(PublicActivity::class.java.name, started(main))
        assertTrue(main.isFinishing)
    }
}
