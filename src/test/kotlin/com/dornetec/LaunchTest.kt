/*
 * Checks how MainActivity routes a launch, going by the onboarding flag, the stored token and the
 * incoming link, and then how OnboardingActivity pages and ends. Each routing test reads the
 * intent MainActivity starts, and for tab launches it reads the fragments MainActivity built. The
 * onboarding test recreates the activity to show that the pager keeps its page, then finishes
 * onboarding both through the start button and through skip.
 */
package com.dornetec

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.dornetec.controllers.tabs.home.HomeFragment
import com.dornetec.utils.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Job 1: launch routing in MainActivity, and job 2: onboarding.
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * With nothing stored, the launch hands over to onboarding and MainActivity finishes.
     */
    @Test
    fun firstRunOpensOnboarding() {
        val main = launch(MainActivity::class.java)
        assertEquals(OnboardingActivity::class.java.name, started(main))
        assertTrue(main.isFinishing)
    }

    /**
     * A public link goes straight to PublicActivity, even when onboarding has not been done.
     */
    @Test
    fun publicLinkOpensThePublicPageEvenOnAFirstRun() {
        val main = launch(MainActivity::class.java, link("https://app.acme.example/public/report-1"))
        assertOpened(main, PublicActivity::class.java, "https://app.acme.example/public/report-1")
    }

    /**
     * With onboarding done, a password-edit link starts AuthActivity at index 12. Because
     * getIntExtra defaults to 0 here, a missing extra would fail the check. A launch with no token
     * also goes to AuthActivity.
     */
    @Test
    fun authLinkOrNoTokenOpensTheAuthScreens() {
        SharedPreferencesUtil.setOnboarding(app, false)
        val withLink = launch(MainActivity::class.java, link("https://app.acme.example/account/password/edit"))
        val next = shadowOf(withLink).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, next.component?.className)
        assertEquals(12, next.getIntExtra("fragmentIndex", 0))

        assertEquals(AuthActivity::class.java.name, started(launch(MainActivity::class.java)))
    }

    /**
     * A user notifications link builds all six tab fragments with only Home shown, and opens a
     * HomeModalActivity on top.
     */
    @Test
    fun signedInOpensTheTabsWithAHomeModalOnTopForUserLinks() {
        signIn()
        val main = launch(MainActivity::class.java, link("https://app.acme.example/user/7/notifications"))
        assertOpened(main, HomeModalActivity::class.java, "https://app.acme.example/user/7/notifications")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.nav_view).visibility)
        assertEquals(6, main.supportFragmentManager.fragments.size)
        assertEquals(listOf(main.currentFragment), main.supportFragmentManager.fragments.filter { !it.isHidden })
        assertTrue(main.currentFragment is HomeFragment)
    }

    /**
     * Recreating the activity keeps the pager on page 3. Only the last page shows its start
     * button, and that button finishes onboarding and clears the flag. Skip clears the flag too,
     * even after it has been set back to true.
     */
    @Test
    fun onboardingKeepsItsPageAndSkipOrStartFinishesIt() {
        val controller = org.robolectric.Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        val pager = controller.get().findViewById<ViewPager>(R.id.onboarding_pager)
        assertEquals(4, pager.adapter?.count)
        assertEquals(4, controller.get().findViewById<com.google.android.material.tabs.TabLayout>(R.id.onboarding_dots).tabCount)
        pager.currentItem = 3
        controller.recreate()
        val onboarding = controller.get()
        assertEquals(3, onboarding.findViewById<ViewPager>(R.id.onboarding_pager).currentItem)

        val start = onboarding.supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<View>(R.id.button_start) }
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE), start.map { it.visibility })
        start.last().performClick()
        assertEquals(MainActivity::class.java.name, started(onboarding))
        assertTrue(onboarding.isFinishing)
        assertEquals(false, SharedPreferencesUtil.showOnboarding(app))

        val skipped = launch(OnboardingActivity::class.java)
        SharedPreferencesUtil.setOnboarding(app, true)
        skipped.findViewById<View>(R.id.action_button).performClick()
        assertEquals(MainActivity::class.java.name, started(skipped))
        assertEquals(false, SharedPreferencesUtil.showOnboarding(app))
    }
}
