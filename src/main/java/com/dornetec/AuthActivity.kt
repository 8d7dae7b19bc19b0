/*
 * Runs the sign-in flow as a pager of six auth fragments that code switches between. Each navigate
 * method calls switchToPage, which jumps without animation and calls appear on the fragment at
 * that index. The email, method and sso values survive recreation through the saved-state bundle.
 * A launching intent that carries a URL picks the first page. Back handling follows a fixed map
 * from each page to an earlier one.
 */
package com.dornetec

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

import com.dornetec.controllers.auth.AuthCheckMagicLinkFragment
import com.dornetec.controllers.auth.AuthEmailFragment
import com.dornetec.controllers.auth.AuthFragment
import com.dornetec.controllers.auth.AuthMagicLinkFragment
import com.dornetec.controllers.auth.AuthPasswordFragment
import com.dornetec.controllers.auth.AuthServerFragment
import com.dornetec.controllers.auth.AuthWebFragment
import com.dornetec.utils.Constants

import kotlinx.android.synthetic.main.activity_auth.*

class AuthActivity : AppCompatActivity() {

    // Restored in onCreate under the keys "EMAIL", "METHOD" and "SSO", and null until something
    // sets them.
    var email: String? = null
    var method: String? = null
    var sso: String? = null

    // Set only when the launching intent carries both the index and the URL extras, and null
    // otherwise.
    var fragmentIndex: Int? = null
    var uri: Uri? = null

    // The same list index picks both the pager page and the fragment that appear is called on, so
    // each AuthFragmentIndex constant has to match the order in loadAuthFragments.
    lateinit var authFragments: List<Fragment>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        // The pager is built before anything reads authFragments, since switchToPage and onResume
        // index into it.
        setupPager()
        setupBackButton()
        if (savedInstanceState != null) {
            email = savedInstanceState.getString("EMAIL")
            method = savedInstanceState.getString("METHOD")
            sso = savedInstanceState.getString("SSO")
        }
        // Bundle.getInt returns 0 for a missing key, so index is null only when there are no
        // extras at all, and the URL check is what decides.
        val index = intent.extras?.getInt(Constants.IntentExtras.FRAGMENT_INDEX)
        val url = intent.extras?.getString(Constants.IntentExtras.URL)
        if (index != null && url != null) {
            uri = Uri.parse(url)
            fragmentIndex = index
            // EMAIL or MAGIC_LINK opens the email page, and CLAIM_ACCOUNT or RECOVER_PASSWORD
            // opens the web page. Any other value leaves the pager where it is.
            if (fragmentIndex == Constants.FragmentIndex.EMAIL || fragmentIndex == Constants.FragmentIndex.MAGIC_LINK) {
                auth_pager.currentItem = Constants.AuthFragmentIndex.EMAIL
            } else if (fragmentIndex == Constants.FragmentIndex.CLAIM_ACCOUNT || fragmentIndex == Constants.FragmentIndex.RECOVER_PASSWORD) {
                auth_pager.currentItem = Constants.AuthFragmentIndex.WEB
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("EMAIL", email)
        outState.putString("METHOD", method)
        outState.putString("SSO", sso)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        // Every page but the web one gets appear called again on each resume, and this runs before
        // super.onResume.
        if (auth_pager.currentItem != Constants.AuthFragmentIndex.WEB) {
            switchToPage(auth_pager.currentItem)
        }
        super.onResume()
    }

    override fun onBackPressed() {
        // The email page and any unmatched index do nothing, because super is never called, so
        // back never closes this activity. The web page goes back only when sso is set.
        when (auth_pager.currentItem) {
            Constants.AuthFragmentIndex.MAGIC_LINK -> navigateToEmail()
            Constants.AuthFragmentIndex.PASSWORD, Constants.AuthFragmentIndex.CHECK_MAGIC_LINK -> navigateToMagicLink()
            Constants.AuthFragmentIndex.WEB -> if (sso != null) navigateToMagicLink()
            Constants.AuthFragmentIndex.SERVER -> navigateToEmail()
        }
    }

    fun showBackbutton(show: Boolean) {
        back_button.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun navigateToEmail() {
        switchToPage(Constants.AuthFragmentIndex.EMAIL)
    }

    fun navigateToMagicLink() {
        switchToPage(Constants.AuthFragmentIndex.MAGIC_LINK)
    }

    fun navigateToPassword() {
        switchToPage(Constants.AuthFragmentIndex.PASSWORD)
    }

    fun navigateToCheckMagicLink() {
        switchToPage(Constants.AuthFragmentIndex.CHECK_MAGIC_LINK)
    }

    fun navigateToWeb() {
        switchToPage(Constants.AuthFragmentIndex.WEB)
    }

    fun navigateToServer() {
        switchToPage(Constants.AuthFragmentIndex.SERVER)
    }

    private fun switchToPage(index: Int) {
        // Passing false skips the scroll animation. appear then runs on the page just shown.
        auth_pager.setCurrentItem(index, false)
        (authFragments[index] as AuthFragment).appear(this)
    }

    private fun setupPager() {
        // After recreation the pager shows the fragments the FragmentManager restored, so those
        // take the place of the fresh ones.
        authFragments = loadAuthFragments().map { page -> supportFragmentManager.fragments.find { it.javaClass == page.javaClass } ?: page }
        // With six pages and a limit of six, every page stays attached, so switching never tears
        // one down.
        auth_pager.offscreenPageLimit = authFragments.size
        // Only the page on screen reaches the resumed state.
        auth_pager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                return authFragments[position]
            }

            override fun getCount(): Int {
                return authFragments.size
            }
        }
    }

    private fun setupBackButton() {
        // The on-screen button uses the same page map as the system back key.
        back_button.setOnClickListener { onBackPressed() }
    }

    private fun loadAuthFragments(): List<Fragment> {
        // This order fixes each fragment's pager index.
        return arrayListOf<AuthFragment>(
                AuthEmailFragment(),
                AuthMagicLinkFragment(),
                AuthPasswordFragment(),
                AuthCheckMagicLinkFragment(),
                AuthWebFragment(),
                AuthServerFragment()
        )
    }
}
