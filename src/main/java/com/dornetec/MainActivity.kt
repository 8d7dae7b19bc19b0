/*
 * Routes each launch or incoming intent to the right screen, then hosts six tab fragments under a
 * bottom navigation bar. handleIntentData turns a push payload or a link into deeplinkUri. The
 * should* predicates read deeplinkUri through DeeplinkUtil to pick a public modal, onboarding,
 * auth, a home modal or a tab. setupBottomNavigation adds the fragments once, hidden except the
 * deeplink target. Later switches only hide one fragment and show another, tracked by
 * currentFragmentIndex and homeDetailFragmentLoaded. Each tab tap also refreshes the notification
 * badge, and logout clears cookies, the token and the push registration before opening auth.
 */
package com.dornetec

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.batch.android.Batch
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.dornetec.controllers.WebFragment
import com.dornetec.controllers.tabs.NotificationsFragment
import com.dornetec.controllers.tabs.OneOnOneFragment
import com.dornetec.controllers.tabs.PeopleFragment
import com.dornetec.controllers.tabs.PlaygroundFragment
import com.dornetec.controllers.tabs.home.HomeDetailFragment
import com.dornetec.controllers.tabs.home.HomeFragment
import com.dornetec.endpoints.BadgeCountEndpoint
import com.dornetec.utils.Constants
import com.dornetec.utils.DeeplinkUtil
import com.dornetec.utils.EndpointUtil
import com.dornetec.utils.MainActivityUtil
import com.dornetec.utils.RemoteNotificationUtil
import com.dornetec.utils.SharedPreferencesUtil
import com.dornetec.utils.TokenUtil

class MainActivity : AppCompatActivity() {

    /**
     * Stays null until setupBottomNavigation runs, so on the early-return paths of onCreate every
     * ?. call on it does nothing.
     */
    var bottomNavigationView: BottomNavigationView? = null
    /**
     * Remembers that the detail page was opened, so switchHomeFragment can return to it from
     * another tab. It is cleared when Home is tapped while Home or the detail page is showing.
     */
    var homeDetailFragmentLoaded: Boolean = false
    /**
     * Position in supportFragmentManager.fragments of the visible fragment; it is saved in
     * onSaveInstanceState and read back on recreation.
     */
    var currentFragmentIndex: Int = Constants.FragmentIndex.HOME
    /**
     * Replaced on every handleIntentData call, so an intent with neither a link nor a push payload
     * sets it to null.
     */
    var deeplinkUri: Uri? = null

    /**
     * Relies on the add order in setupBottomNavigation: list position 0 to 5 is Home, HomeDetail,
     * People, OneOnOne, Notifications, Playground.
     */
    val currentFragment: Fragment
        get() = supportFragmentManager.fragments[currentFragmentIndex]

    /* ***** ***** ***** ***** ***** ***** ***** ***** ***** *****
     Base Activity Methods
     ***** ***** ***** ***** ***** ***** ***** ***** ***** ***** */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RemoteNotificationUtil.createNotificationChannel(this)
        handleIntentData(intent)
        // Order matters: a public link is honoured before the onboarding and auth checks, and an
        // auth link before the missing-token check, so both can be followed while signed out.
        when {
            shouldDeeplinkToPublic() -> {
                MainActivityUtil.loadPublicModal(this, deeplinkUri.toString())
                return
            }
            shouldShowOnboarding() -> {
                MainActivityUtil.loadOnboardingActivity(this)
                return
            }
            shouldDeeplinkToAuth() -> {
                MainActivityUtil.loadAuthActivity(this, deeplinkUri)
                return
            }
            shouldShowAuth() -> {
                MainActivityUtil.loadAuthActivity(this)
                return
            }
            // Unlike the other branches this one does not return: the modal opens and the tab
            // layout is still built beneath it, with Home shown per showFragment.
            shouldShowHomeModal() -> {
                val showFragmentIndex = DeeplinkUtil.getSelectedFragmentIndexFromDeeplink(this, deeplinkUri)
                MainActivityUtil.loadHomeModal(this, showFragmentIndex, deeplinkUri.toString())
            }
            else -> {
            }
        }
        setContentView(R.layout.activity_main)
        setupBottomNavigation(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Hands the intent to the Batch SDK before the payload it carries is read.
        Batch.onNewIntent(this, intent)
        handleIntentData(intent)

        // Resolved once here, but shouldShowHomeModal and shouldDeeplinkToAuth resolve it again
        // from the same deeplinkUri.
        val showFragmentIndex: Int = DeeplinkUtil.getSelectedFragmentIndexFromDeeplink(this, deeplinkUri)
        when {
            showFragmentIndex == Constants.FragmentIndex.PUBLIC -> {
                MainActivityUtil.loadPublicModal(this, deeplinkUri.toString())
                return
            }
            shouldShowHomeModal() -> {
                MainActivityUtil.loadHomeModal(this, showFragmentIndex, deeplinkUri.toString())
                return
            }
            shouldDeeplinkToAuth() -> {
                MainActivityUtil.loadAuthActivity(this, deeplinkUri)
                return
            }
            else -> {
                // Setting selectedItemId runs the navigation listener, so the tab handler switches
                // fragments first. The switchFragment call below then shows the target with the
                // deeplink URL.
                setSelectedTab(showFragmentIndex)
                // Index 1 marks the detail page as loaded after that handler, so a later home tap
                // goes back to it.
                if (showFragmentIndex  == Constants.FragmentIndex.HOME_DETAIL) {
                    homeDetailFragmentLoaded = true
                }
                switchFragment(showFragmentIndex, deeplinkUri?.toString())
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the index is in the bundle the framework saves;
        // setupBottomNavigation reads it back when the fragments are restored.
        outState.putInt(ACTIVE_FRAGMENT_INDEX_KEY, currentFragmentIndex)
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        // prevent back button from closing the app
    }

    /* ***** ***** ***** ***** ***** ***** ***** ***** ***** *****
     Setup Methods
     ***** ***** ***** ***** ***** ***** ***** ***** ***** ***** */

    private fun setupBottomNavigation(savedInstanceState: Bundle?) {
        // Init Bottom Navigation
        bottomNavigationView = findViewById(R.id.nav_view)
        bottomNavigationView?.visibility = View.VISIBLE

        // Inflate Fragments into View Hierarchy
        if (supportFragmentManager.fragments.size == 0) {
            // Each tab receives the deeplink URL only if it is the deeplink target. showFragment
            // decides whether it is added visible or hidden, and updates currentFragmentIndex for
            // the visible one.
            this.loadFragment(HomeFragment(), this.showFragment(Constants.FragmentIndex.HOME))
            this.loadFragment(HomeDetailFragment.newInstance(this.getUrlStringFromDeeplink(Constants.FragmentIndex.HOME_DETAIL)), this.showFragment(Constants.FragmentIndex.HOME_DETAIL))
            this.loadFragment(PeopleFragment.newInstance(this.getUrlStringFromDeeplink(Constants.FragmentIndex.PEOPLE)), this.showFragment(Constants.FragmentIndex.PEOPLE))
            this.loadFragment(OneOnOneFragment.newInstance(this.getUrlStringFromDeeplink(Constants.FragmentIndex.ONE_ON_ONE)), this.showFragment(Constants.FragmentIndex.ONE_ON_ONE))
            this.loadFragment(NotificationsFragment.newInstance(this.getUrlStringFromDeeplink(Constants.FragmentIndex.NOTIFICATIONS)), this.showFragment(Constants.FragmentIndex.NOTIFICATIONS))
            this.loadFragment(PlaygroundFragment(), this.showFragment(Constants.FragmentIndex.PLAYGROUND))
        } else {
            // Bundle.getInt returns 0 when the key is absent; a null bundle falls back to Home.
            currentFragmentIndex = savedInstanceState?.getInt(ACTIVE_FRAGMENT_INDEX_KEY) ?: Constants.FragmentIndex.HOME
        }

        // Bottom Navigation Listener
        bottomNavigationView?.setOnNavigationItemSelectedListener { item ->

            when (item.itemId) {
                R.id.navigation_home -> {
                    this.switchHomeFragment()
                }
                R.id.navigation_people -> {
                    this.refreshFragment(Constants.FragmentIndex.PEOPLE)
                }
                R.id.navigation_oneonone -> {
                    this.refreshFragment(Constants.FragmentIndex.ONE_ON_ONE)
                }
                R.id.navigation_notifications -> {
                    // Temporarily clear the badge count when the user taps on notification.
                    this.handleBadgeCount(null)
                    this.refreshFragment(Constants.FragmentIndex.NOTIFICATIONS)
                }
                R.id.navigation_playground -> {
                    this.refreshFragment(Constants.FragmentIndex.PLAYGROUND)
                }
            }

            item.isChecked = true

            // Get Badge Count
            getBadgeCount()
            // Returning false tells the view not to select the item itself; the explicit isChecked
            // above keeps the tapped item checked.
            false
        }
    }

    //
    // Fragment Hierarchy Methods
    //

    private fun showFragment(fragmentIndex: Int): Boolean {

        // Only the deeplink's target is shown; every other fragment is added hidden. Home is shown
        // beneath a home modal (6, 7, 8).
        if (fragmentIndex != DeeplinkUtil.getSelectedFragmentIndexFromDeeplink(this, deeplinkUri)
                && !(fragmentIndex == Constants.FragmentIndex.HOME && shouldShowHomeModal())) {
            return false
        }

        // Example: a deeplink resolving to PEOPLE makes this return true only for PEOPLE, so
        // People is added visible and every other tab hidden.
        this.setSelectedTab(fragmentIndex)

        if (fragmentIndex == Constants.FragmentIndex.HOME_DETAIL) {
            homeDetailFragmentLoaded = true
        }

        // Update active fragment
        currentFragmentIndex = fragmentIndex

        return true
    }

    /**
     * commit() schedules the transaction rather than running it at once; the order of
     * supportFragmentManager.fragments follows these add calls.
     */
    private fun loadFragment(fragment: Fragment, show: Boolean = false) {
        with(supportFragmentManager.beginTransaction()) {
            add(R.id.nav_host_fragment, fragment)
            if (show) show(fragment) else hide(fragment)
            commit()
        }
    }

    private fun setSelectedTab(fragmentIndex: Int) {
        // PLAYGROUND, the modal indices and the auth indices have no case, so the highlighted tab
        // stays unchanged for them.
        when (fragmentIndex) {
            Constants.FragmentIndex.HOME -> {
                bottomNavigationView?.selectedItemId = R.id.navigation_home
            }
            Constants.FragmentIndex.HOME_DETAIL -> {
                bottomNavigationView?.selectedItemId = R.id.navigation_home
            }
            Constants.FragmentIndex.PEOPLE -> {
                bottomNavigationView?.selectedItemId = R.id.navigation_people
            }
            Constants.FragmentIndex.ONE_ON_ONE -> {
                bottomNavigationView?.selectedItemId = R.id.navigation_oneonone
            }
            Constants.FragmentIndex.NOTIFICATIONS -> {
                bottomNavigationView?.selectedItemId = R.id.navigation_notifications
            }
        }
    }

    /**
     * Returns the deeplink as a string for the one tab it targets and null for every other tab.
     */
    private fun getUrlStringFromDeeplink(fragmentIndex: Int) : String? {
        var deeplinkUrl: String? = null
        if (fragmentIndex == DeeplinkUtil.getSelectedFragmentIndexFromDeeplink(this, deeplinkUri)) {
            deeplinkUrl = deeplinkUri?.toString()
        }
        return deeplinkUrl
    }

    private fun refreshFragment(fragmentIndex: Int) {
        // Tapping the tab already shown reloads it through appear(null) instead of switching. Home
        // never comes here, since its tap goes to switchHomeFragment.
        if (currentFragmentIndex == fragmentIndex) {
            (currentFragment as WebFragment).appear(null)
        } else {
            switchFragment(fragmentIndex)
        }
        return
    }

    private fun switchFragment(fragmentIndex: Int, urlString: String? = null) {
        // Uses the same 0 to 5 list order as currentFragment.
        val fragment = supportFragmentManager.fragments[fragmentIndex]

        // Hides whatever currentFragment is before currentFragmentIndex changes, so the index
        // update must stay after this transaction.
        supportFragmentManager
            .beginTransaction()
            .hide(currentFragment)
            .show(fragment)
            .commit()

        // Update active fragment
        currentFragmentIndex = fragmentIndex

        // Update webview url if fragment was not loaded during Setup
        if (fragmentIndex > Constants.FragmentIndex.HOME && urlString != null) {
            (fragment as WebFragment).appear(urlString)
        }
    }

    /**
     * True only for the three modal indices, which open over Home rather than as a tab.
     */
    private fun shouldShowHomeModal():Boolean {
        val showFragmentIndex: Int = DeeplinkUtil.getSelectedFragmentIndexFromDeeplink(this, deeplinkUri)
        return showFragmentIndex == Constants.FragmentIndex.MODAL_NOTIFICATIONS || showFragmentIndex == Constants.FragmentIndex.MODAL_SETTINGS || showFragmentIndex == Constants.FragmentIndex.MODAL_ASK_FEEDBACK
    }

    private fun shouldShowOnboarding():Boolean {
        return SharedPreferencesUtil.showOnboarding(this)
    }

    /**
     * An empty stored token means the user is signed out.
     */
    private fun shouldShowAuth():Boolean {
        return SharedPreferencesUtil.token(this).isEmpty()
    }

    private fun shouldDeeplinkToAuth():Boolean {
        // Every index from EMAIL upward counts as an auth route.
        return DeeplinkUtil.getSelectedFragmentIndexFromDeeplink(this, deeplinkUri) >= Constants.FragmentIndex.EMAIL
    }

    private fun shouldDeeplinkToPublic():Boolean {
        return DeeplinkUtil.getSelectedFragmentIndexFromDeeplink(this, deeplinkUri) == Constants.FragmentIndex.PUBLIC
    }

    private fun handleIntentData(intent: Intent?) {

        // Check for a notification deeplink
        val notificationData = intent?.getBundleExtra("batchPushPayload")
        if (notificationData != null) {
            val customDataString = notificationData.getString("dornetec_data")
            val customData: JsonElement = JsonParser().parse(customDataString)
            val dornetecUrl: String? = customData.asJsonObject.get("dornetec_url")?.asString
            // With no dornetec_url in the push payload, the notifications page opens.
            deeplinkUri = Uri.parse(dornetecUrl ?: EndpointUtil.openPage(this, "https://app.acme.example/notifications", "/notifications"))
        } else {
            // Check for a Universal Link deeplink
            deeplinkUri = intent?.data
        }
    }

    private fun handleBadgeCount(badgeCount: Int?) {
        val notificationBadge = bottomNavigationView?.getOrCreateBadge(R.id.navigation_notifications)
        // Example: 3 shows the badge with 3, while null, 0 or a negative count hides it.
        // getOrCreateBadge creates the badge on first use.
        if (badgeCount != null && badgeCount > 0) {
            notificationBadge?.isVisible = true
            notificationBadge?.number = badgeCount
        } else {
            notificationBadge?.isVisible = false
        }
    }

    /* ***** ***** ***** ***** ***** ***** ***** ***** ***** *****
     API Calls
     ***** ***** ***** ***** ***** ***** ***** ***** ***** ***** */

    fun getBadgeCount() {
        val token:String  = SharedPreferencesUtil.token(this)
        // Counts arrive through the handler below; a null count leaves the badge as it is, and the
        // empty error handler does nothing on failure.
        BadgeCountEndpoint.badgeCount(this, token)
        BadgeCountEndpoint.setBadgeCountHandler { badgeCount: Int? ->
            badgeCount?.let {
                handleBadgeCount(it)
            }
        }
        BadgeCountEndpoint.setErrorHandler {
        }
    }

    /* ***** ***** ***** ***** ***** ***** ***** ***** ***** *****
     Action Methods
     ***** ***** ***** ***** ***** ***** ***** ***** ***** ***** */

    fun pushHomeDetailFragment(urlString: String?) {
        // Set before switching so a later Home tap from another tab returns here.
        homeDetailFragmentLoaded = true
        this.switchFragment(Constants.FragmentIndex.HOME_DETAIL, urlString)
    }

    fun switchHomeFragment() {
        // Example: detail opened, then People tapped, then Home: the flag is true and PEOPLE is
        // above HOME_DETAIL, so the detail page returns. Tapping Home again while on the detail
        // page clears the flag and shows Home.
        if (!homeDetailFragmentLoaded || currentFragmentIndex <= Constants.FragmentIndex.HOME_DETAIL ) {
            homeDetailFragmentLoaded = false
            this.switchFragment(Constants.FragmentIndex.HOME)
        } else {
            this.switchFragment(Constants.FragmentIndex.HOME_DETAIL)
        }
    }

    //
    // Log Out Methods
    //

    fun invalidateUser() {
        // removeAllCookies clears every WebView cookie, with no completion callback.
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        TokenUtil.invalidateToken(this)
        RemoteNotificationUtil.deRegisterUserId()
    }

    fun logout() {
        invalidateUser()
        // invalidateUser runs first, so the auth screen opens with the token already invalidated.
        MainActivityUtil.loadAuthActivity(this)
    }

    /* ***** ***** ***** ***** ***** ***** ***** ***** ***** *****
    Constants
    ***** ***** ***** ***** ***** ***** ***** ***** ***** ***** */

    companion object {
        /**
         * Bundle key shared by onSaveInstanceState and setupBottomNavigation.
         */
        private const val ACTIVE_FRAGMENT_INDEX_KEY = "ACTIVE_FRAGMENT_INDEX_KEY"
    }
}
