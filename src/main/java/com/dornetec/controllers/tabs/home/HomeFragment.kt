/*
 * Drives the home tab. It hides the profile area behind a progress bar and asks ProfileEndpoint
 * for the profile with the token stored in shared preferences. From the reply it fills in the
 * avatar or initials, name, organization and teams, then reveals them. Replies arrive through
 * handlers stored on ProfileEndpoint, which onDestroyView clears. A profile error or a general
 * endpoint error shows a non-cancelable alert whose OK logs the user out. The buttons open a
 * feedback modal, push web pages for feedback, goals and reviews, or open the settings sheet.
 */
package com.dornetec.controllers.tabs.home

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.gson.JsonArray
import com.dornetec.MainActivity
import com.dornetec.R
import com.dornetec.endpoints.ProfileEndpoint
import com.dornetec.utils.Constants
import com.dornetec.utils.EndpointUtil
import com.dornetec.utils.MainActivityUtil
import com.dornetec.utils.RemoteNotificationUtil
import com.dornetec.utils.SharedPreferencesUtil
import com.squareup.picasso.Picasso

class HomeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        prepareForProfile()

        // MARK: - Action bar
        val titleText: TextView = requireView().findViewById(R.id.title_text)
        titleText.text = "Home"

        // The host must be MainActivity; any other activity makes this cast throw
        // ClassCastException.
        val activity = activity as MainActivity
        // The toolbar is looked up on the activity, not inside this fragment's view, so the
        // Settings button belongs to the activity layout.
        val toolBar = activity.findViewById<View>(R.id.tool_bar_home)
        val actionButton = toolBar.findViewById<TextView>(R.id.action_button)
        actionButton.visibility = View.VISIBLE
        actionButton.text = "Settings"

        // MARK: - Interactions
        val buttonAskFeedback: Button = requireView()
            .findViewById(R.id.button_ask_feedback)
        buttonAskFeedback.setOnClickListener {
            // Opens the ask-feedback modal by its fragment index, with no extra argument.
            MainActivityUtil.loadHomeModal(activity, Constants.FragmentIndex.MODAL_ASK_FEEDBACK, null)
        }

        val buttonFeedback: Button = requireView().findViewById(R.id.button_feedback)
        buttonFeedback.setOnClickListener {
            var urlString = "https://app.acme.example/feedback"

            // openPage gets both the full address and its path, and the fragment it returns is
            // handed to the activity to push as a home detail page.
            val homeDetail = EndpointUtil
                .openPage(activity, urlString, "/feedback")

            activity.pushHomeDetailFragment(homeDetail)
        }

        val buttonGoals: Button = requireView().findViewById(R.id.button_goals)
        buttonGoals.setOnClickListener {
            var urlString = "https://app.acme.example/goals"

            val homeDetail = EndpointUtil
                .openPage(activity, urlString, "/goals")

            activity.pushHomeDetailFragment(homeDetail)
        }

        val buttonReviews: Button = requireView().findViewById(R.id.button_reviews)
        buttonReviews.setOnClickListener {
            val urlString = "https://app.acme.example/reviews"

            val homeDetail = EndpointUtil
                .openPage(activity, urlString, "/reviews")

            activity.pushHomeDetailFragment(homeDetail)
        }

        actionButton.setOnClickListener {
            MainActivityUtil.loadSettingsActionSheet(activity)
        }

        // Loading counts of notifications
        activity.getBadgeCount()

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        // The endpoint's handlers are shared and would keep this fragment; a later reply finds none.
        ProfileEndpoint.profileHandler = null
        ProfileEndpoint.errorHandler = null
        super.onDestroyView()
    }

    //
    // Helpers
    //

    private fun loadProfile(loading: Boolean) {
        // One flag switches two groups in opposite ways: true hides the avatar, texts and buttons
        // and shows the progress bar, while false does the reverse, as handleProfile does once the
        // data is in.
        val visibility = if (loading) View.GONE else View.VISIBLE

        val imageAvatar: ImageView = requireView().findViewById(R.id.image_avatar)
        imageAvatar.visibility = visibility

        val imageOrganizations: ImageView = requireView().findViewById(R.id.image_organizations)
        imageOrganizations.visibility = visibility

        val imageTeams: ImageView = requireView().findViewById(R.id.image_teams)
        imageTeams.visibility = visibility

        val textName: TextView = requireView().findViewById(R.id.text_name)
        textName.visibility = visibility

        val textOrganization: TextView = requireView().findViewById(R.id.text_organization)
        textOrganization.visibility = visibility

        val textTeams: TextView = requireView().findViewById(R.id.text_teams)
        textTeams.visibility = visibility

        val buttonAskFeedback: Button = requireView().findViewById(R.id.button_ask_feedback)
        buttonAskFeedback.visibility = visibility

        val buttonFeedback: Button = requireView().findViewById(R.id.button_feedback)
        buttonFeedback.visibility = visibility

        val buttonGoals: Button = requireView().findViewById(R.id.button_goals)
        buttonGoals.visibility = visibility

        val buttonReviews: Button = requireView().findViewById(R.id.button_reviews)
        buttonReviews.visibility = visibility

        val progressBar: ProgressBar = requireView().findViewById(R.id.image_progress)
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun prepareForProfile() {
        // Content is hidden before the request goes out, so empty fields never show while waiting.
        loadProfile(true)

        // Get profile start
        getProfile()
    }

    private fun getProfile() {
        val activity = activity as MainActivity

        val token = SharedPreferencesUtil.token(activity)
        ProfileEndpoint.profile(activity, token)

        // Both handlers are assigned after the request is issued and replace whatever was stored
        // earlier on the shared endpoint. A non-null error shows an alert and logs out on OK;
        // otherwise the fields go to handleProfile.
        ProfileEndpoint.profileHandler = { userId, name, avatar, organization, edges, error ->
            if (error != null) {
                showAlert("Error", "Could not retrieve profile") {
                    activity.logout()
                }
            } else {
                handleProfile(userId, name, avatar, organization, edges)
            }
        }

        // errorHandler takes no arguments and shows a generic message, ending in the same logout
        // on OK.
        ProfileEndpoint
            .errorHandler = {
                showAlert("Error", "Something went wrong, please try again later") {
                    activity.logout()
                }
            }
    }

    /**
     * Uses requireView throughout, so it must run while the view exists. It fills the views,
     * reveals them, and then registers the user id for remote notifications.
     */
    fun handleProfile(
        userId: Int?,
        name: String?,
        avatar: String?,
        organization: String?,
        edges: JsonArray?
    ) {
        // Avatar
        if (avatar != null) {
            // With an avatar URL the initials label is hidden and Picasso loads the image into
            // image_avatar; clipToOutline trims the image to the view's background outline.
            val profilePrefix: TextView = requireView().findViewById(R.id.profile_prefix)
            profilePrefix.visibility = View.GONE

            val imageAvatar: ImageView = requireView().findViewById(R.id.image_avatar)
            imageAvatar.clipToOutline = true

            Picasso.get().load(avatar).into(requireView().findViewById<ImageView>(R.id.image_avatar))
        } else {
            val profilePrefix: TextView = requireView().findViewById(R.id.profile_prefix)
            profilePrefix.visibility = View.VISIBLE
        }
        // The initials text is set whether or not there is an avatar, so it is ready whenever the
        // label is shown.
        val profilePrefix: TextView = requireView().findViewById(R.id.profile_prefix)
        profilePrefix.text = extractPrefixes(name)

        // Name
        val textName: TextView = requireView().findViewById(R.id.text_name)
        textName.text = name

        // Organization
        val textOrganization: TextView = requireView().findViewById(R.id.text_organization)
        textOrganization.text = organization

        // Teams
        val textTeams: TextView = requireView().findViewById(R.id.text_teams)
        textTeams.text = extractTeams(edges)

        loadProfile(false)

        // Register the user for remote notifications
        RemoteNotificationUtil.registerUserId(userId)
    }

    //
    // Helpers
    //
    private fun extractPrefixes(name: String?): String {
        // Splits on single spaces and keeps the first letter of the first and last word: "Red Fox"
        // gives "RF", "Red" gives "RR", "Red " gives "R" because the last word is empty, and null
        // gives an empty string.
        val names = name?.split(" ")
        var prefixes = ""

        names?.let {
            if (names.isNotEmpty()) {
                prefixes += names.first().take(1)
                prefixes += names.last().take(1)
            }
        }

        return prefixes
    }

    private fun extractTeams(edges: JsonArray?): String {
        // "-" stays when edges is null or empty. Each element must be an object whose node object
        // has a title, or the call throws; titles "Design" and "Sales" give "Design, Sales".
        var teams = "-"

        edges?.let {
            if (edges.size() != 0) {
                val names = mutableListOf<String>()

                for (index in 0 until edges.size()) {
                    val edge = edges.get(index)
                        .asJsonObject
                    val node = edge.get("node")
                        .asJsonObject
                    val title = node.get("title")
                    names.add(title.asString)
                }

                teams = names.joinToString(", ")
            }
        }

        return teams
    }

    /**
     * The host must be an AppCompatActivity. The dialog is not cancelable, so back or an outside
     * tap cannot close it; only OK does, dismissing it and then running callback.
     */
    fun showAlert(title: String, message: String, callback: () -> Unit) {

        val activity = activity as AppCompatActivity

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.button_title_ok),
                DialogInterface.OnClickListener { dialog, id ->
                    dialog.dismiss()

                    callback()
                })
        val alert: AlertDialog = builder.create()
        alert.setTitle(title)
        alert.show()
    }
}
