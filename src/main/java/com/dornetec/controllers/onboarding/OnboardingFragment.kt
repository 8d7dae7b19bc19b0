/*
 * Shows one onboarding page: an image, a header, a subheader and an optional start button that
 * ends onboarding through the hosting OnboardingActivity. The four public fields hold the page's
 * content and must be set before the view is created. onSaveInstanceState writes them to the
 * bundle, and after recreation onCreateView reads them back before onViewCreated binds them to the
 * views.
 */
package com.dornetec.controllers.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.dornetec.OnboardingActivity
import com.dornetec.R

class OnboardingFragment : Fragment() {

    /**
     * The button is shown only when this is true; otherwise it is GONE and takes no space in the
     * layout.
     */
    var showButton: Boolean = false
    var header: String? = null
    var subHeader: String? = null
    /**
     * Drawable resource ID passed to getDrawable in onViewCreated, so it must name a real drawable
     * by that point.
     */
    var imageDrawable: Int = 0

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        if (savedInstanceState != null) {
            header = savedInstanceState.getString("header")
            subHeader = savedInstanceState.getString("subheader")
            showButton = savedInstanceState.getBoolean("showButton")
            imageDrawable = savedInstanceState.getInt("image")
        }


        return inflater.inflate(R.layout.fragment_onboarding, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("header", header)
        outState.putString("subheader", subHeader)
        outState.putBoolean("showButton", showButton)
        outState.putInt("image", imageDrawable)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val appcompatActivity = activity as AppCompatActivity
        val image: ImageView = requireView().findViewById(R.id.image_view)
        image.setImageDrawable(appcompatActivity.getDrawable(imageDrawable))
        val headerView: TextView = requireView().findViewById(R.id.header_view)
        headerView.text = header
        val subHeaderView: TextView = requireView().findViewById(R.id.subheader_view)
        subHeaderView.text = subHeader
        val buttonStart: Button = requireView().findViewById(R.id.button_start)
        buttonStart.visibility = if (showButton) View.VISIBLE else View.GONE
        // The listener is attached even when the button is hidden, and the cast requires the host
        // activity to be an OnboardingActivity.
        requireView().findViewById<Button>(R.id.button_start).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (appcompatActivity as OnboardingActivity).finishOnboarding()
            }
        })

        super.onViewCreated(view, savedInstanceState)
    }
}
