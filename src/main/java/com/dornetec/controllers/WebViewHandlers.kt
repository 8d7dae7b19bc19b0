/*
 * Static helpers that apply navigation commands, sent from a web page as JSON, to native bars and
 * buttons. parseHandlerObject first turns the JSON text into a HandlerObject. Its visibility,
 * title, action and indicator then drive the top bar, the bottom bar and the top bar's back and
 * action buttons. A view is shown only when its string equals "visible"; any other value,
 * including null, hides it. Button taps go through buttonAction, which maps a few reserved action
 * names to native navigation.
 */
package com.dornetec.controllers

import android.graphics.drawable.Drawable
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.JsonParser
import com.dornetec.MainActivity
import com.dornetec.R

class WebViewHandlers {
    companion object {
        /**
         * The only value that shows a view or the back arrow; the comparison is case-sensitive.
         */
        private const val VISIBLE = "visible"
        /**
         * Reserved action names that buttonAction handles without calling into the page.
         */
        private const val DISMISS = "dismiss"
        private const val BACK = "back"
        private const val POP = "pop"

        /**
         * A null title leaves the text empty, and a null bar or a missing title view makes this do
         * nothing.
         */
        fun topNavigationTitleHandler(actionBar: View?, title: String?) {
            val titleView = actionBar?.findViewById<TextView>(R.id.title)
            titleView?.text = title
        }

        fun topNavigationHandler(actionBar: View?, visibility: String?) {
            // String?.equals is null-safe, so a null visibility gives false and the bar is removed
            // from layout with GONE.
            val visible = visibility.equals(VISIBLE)
            actionBar?.visibility = if (visible) View.VISIBLE else View.GONE
        }

        fun bottomNavigationHandler(bottomBar: View?, visibility: String?) {
            val visible = visibility.equals(VISIBLE)
            bottomBar?.visibility = if (visible) View.VISIBLE else View.GONE
        }

        /**
         * Applies one visibility value to both bars at once.
         */
        fun modalHandler(actionBar: View?, bottomBar: View?, visibility: String?) {
            val visible = visibility.equals(VISIBLE)
            bottomBar?.visibility = if (visible) View.VISIBLE else View.GONE
            actionBar?.visibility = if (visible) View.VISIBLE else View.GONE
        }

        fun topNavigationActionButtonHandler(
                activity: AppCompatActivity,
                webView: WebView,
                actionBar: View?,
                handlerObject: HandlerObject
        ) {
            val actionButton = actionBar?.findViewById<TextView>(R.id.action_button)
            val visible = handlerObject.visibility.equals(VISIBLE)
            // INVISIBLE keeps the button's space in the bar's layout, unlike the GONE used for
            // whole bars.
            actionButton?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            actionButton?.text = handlerObject.title
            // The listener captures this handlerObject, and a later call replaces it with a
            // listener for the new action.
            actionButton?.setOnClickListener {
                buttonAction(activity, webView, handlerObject.action)
            }
        }

        fun topNavigationBackButtonHandler(
                activity: AppCompatActivity,
                webView: WebView,
                actionBar: View?,
                handlerObject: HandlerObject
        ) {
            val backButton = actionBar?.findViewById<TextView>(R.id.back_button)
            val visible = handlerObject.visibility.equals(VISIBLE)
            backButton?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            backButton?.text = handlerObject.title
            // The arrow shows only when indicator equals "visible"; otherwise any left icon
            // already on the button is cleared.
            setButtonIcon(backButton, handlerObject.indicator)
            backButton?.setOnClickListener {
                buttonAction(activity, webView, handlerObject.action)
            }
        }

        fun redirectLoginHandler(activity: MainActivity) {
            activity.logout()
        }

        // Known actions are handled natively; anything else is called as a JavaScript function in the page
        private fun buttonAction(activity: AppCompatActivity, webView: WebView, action: String?) {
            // For example, action "back" steps the WebView history, while action "save" runs
            // javascript:save() in the loaded page.
            return when (action) {
                POP -> (activity as MainActivity).switchHomeFragment()
                BACK -> webView.goBack()
                DISMISS -> activity.finish()
                else -> {
                    webView.loadUrl("javascript:$action()")
                }
            }
        }

        /**
         * Copies six known keys from the JSON object into a new HandlerObject, and an absent key
         * leaves its field null; for example {"visibility":"visible","action":"back"} gives those
         * two fields with title, indicator, accessToken and error null.
         */
        fun parseHandlerObject(handlerObject: String): HandlerObject {
            val element = JsonParser().parse(handlerObject)
            val dataMap = element.asJsonObject
            val handler = HandlerObject()
            val visibility = dataMap.get("visibility")
            handler.visibility = visibility?.asString
            val title = dataMap.get("title")
            handler.title = title?.asString
            val action = dataMap.get("action")
            handler.action = action?.asString
            val indicator = dataMap.get("indicator")
            handler.indicator = indicator?.asString
            val accessToken = dataMap.get("accessToken")
            handler.accessToken = accessToken?.asString
            val error = dataMap.get("error")
            handler.error = error?.asString
            return handler
        }

        private fun setButtonIcon(button: TextView?, indicator: String?) {
            // The drawable stays null unless the indicator asks for the arrow, so the call below
            // then removes any left icon.
            var drawable: Drawable? = null
            if (indicator.equals(VISIBLE) && button != null) {
                drawable = button.context?.getDrawable(R.drawable.ic_arrow_back)
                drawable?.setTint(ContextCompat.getColor(button.context, R.color.colorAccent))
            }

            button?.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        }
    }

    /**
     * Mutable holder for one parsed command; every field is optional and stays null when the JSON
     * lacked its key.
     */
    class HandlerObject {
        var visibility: String? = null
        var title: String? = null
        var action: String? = null
        var indicator: String? = null
        var accessToken: String? = null
        var error: String? = null
    }
}
