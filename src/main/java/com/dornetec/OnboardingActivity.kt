/*
 * Shows a four-page onboarding pager with page dots. When the toolbar action button is pressed, it
 * records onboarding as done and opens MainActivity. The pages are built up front as a list that
 * the adapter hands out by position, and the current page survives recreation through the saved
 * bundle.
 */
package com.dornetec

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.dornetec.controllers.onboarding.OnboardingFragment
import com.dornetec.utils.SharedPreferencesUtil
import kotlinx.android.synthetic.main.activity_onboarding.*

class OnboardingActivity : AppCompatActivity() {

    // Built once in setupPager; the adapter returns these same instances by position.
    lateinit var onboardingFragments: List<Fragment>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        setupPager()
        // Restored only after setupPager attaches the adapter, so the pager has pages to move to.
        savedInstanceState?.let {
            onboarding_pager.currentItem = it.getInt(CURRENT_ITEM)
        }
        onboarding_toolbar.findViewById<TextView>(R.id.action_button).setOnClickListener {
            finishOnboarding()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val current = onboarding_pager.currentItem
        outState.putInt(CURRENT_ITEM, current)
        super.onSaveInstanceState(outState)
    }

    private fun setupPager() {
        onboardingFragments = loadOnboardingFragments()
        // A limit equal to the page count keeps every page alive, so swiping back does not rebuild
        // them.
        onboarding_pager.offscreenPageLimit = onboardingFragments.size
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed
        // state; the others stay started.
        onboarding_pager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int {
                return onboardingFragments.size
            }

            override fun getItem(position: Int): Fragment {
                return onboardingFragments[position]
            }
        }
        // The dots follow the pager, and with autoRefresh true they redraw if the adapter's data
        // changes.
        onboarding_dots.setupWithViewPager(onboarding_pager, true)
    }

    private fun loadOnboardingFragments(): List<Fragment> {
        // Only the last page passes showButton as true.
        return arrayListOf(
            getOnboardingFragment(
                R.string.onboarding_welcome_header,
                R.string.onboarding_welcome_subheader,
                R.drawable.ic_onboarding_welcome
            ),
            getOnboardingFragment(
                R.string.onboarding_personal_header,
                R.string.onboarding_personal_subheader,
                R.drawable.ic_onboarding_personal
            ),
            getOnboardingFragment(
                R.string.onboarding_feedback_header,
                R.string.onboarding_feedback_subheader,
                R.drawable.ic_onboarding_feedback
            ),
            getOnboardingFragment(
                R.string.onboarding_start_header,
                R.string.onboarding_start_subheader,
                R.drawable.ic_onboarding_start,
                true
            )
        )
    }

    private fun getOnboardingFragment(
        header: Int,
        subHeader: Int,
        imageDrawable: Int,
        showButton: Boolean = false
    ): OnboardingFragment {
        // Values are set as properties after construction, and the strings are resolved now
        // through getString.
        val fragment = OnboardingFragment()
        fragment.imageDrawable = imageDrawable
        fragment.header = getString(header)
        fragment.subHeader = getString(subHeader)
        fragment.showButton = showButton
        return fragment
    }

    fun finishOnboarding() {
        // Stores false before leaving; MainActivity checks SharedPreferencesUtil.showOnboarding
        // before opening onboarding. finish() removes this activity so back does not return to it.
        SharedPreferencesUtil.setOnboarding(this, false)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    companion object {
        /**
         * Bundle key for the pager's current page.
         */
        const val CURRENT_ITEM = "item"
    }
}
