/*
 * Stores the auth token, the onboarding flag and the server name in one private preferences file,
 * which is fetched again on each call through sharedPreferences. Writes use commit(), which
 * completes before returning, so a read straight after sees the new value. TokenUtil relies on
 * this when it reads the token and then removes it.
 */
package com.dornetec.utils

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesUtil {
    companion object {
        private const val SHARED_PREFERENCES_KEY = "sharedPreferences"
        private const val TOKEN_KEY = "token"
        private const val ONBOARDING_KEY = "onboarding"
        private const val SERVER_NAME_KEY = "servername"

        /**
         * Checks presence against a null default, so a stored empty string still counts as a
         * token.
         */
        fun hasToken(context: Context): Boolean {
            val sharedPreferences = sharedPreferences(context)

            return sharedPreferences.getString(TOKEN_KEY, null) != null
        }

        fun setToken(context: Context, token: String) {
            sharedPreferences(context).edit().putString(TOKEN_KEY, token).commit()
        }

        /**
         * Returns "" when no token is stored. The !! holds because a missing key returns that
         * default.
         */
        fun token(context: Context): String {
            return sharedPreferences(context).getString(TOKEN_KEY, "")!!
        }

        fun invalidateToken(context: Context) {
            sharedPreferences(context).edit().remove(TOKEN_KEY).commit()
        }

        fun setOnboarding(context: Context, boarded: Boolean) {
            sharedPreferences(context).edit().putBoolean(ONBOARDING_KEY, boarded).commit()
        }

        /**
         * Returns true until a value has been written.
         */
        fun showOnboarding(context: Context): Boolean {
            return sharedPreferences(context).getBoolean(ONBOARDING_KEY, true)
        }

        fun sharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
        }

        fun hasServerName(context: Context): Boolean {
            val sharedPreferences = sharedPreferences(context)

            return sharedPreferences.getString(SERVER_NAME_KEY, null) != null
        }

        fun setServerName(context: Context, serverName: String) {
            sharedPreferences(context).edit().putString(SERVER_NAME_KEY, serverName).commit()
        }

        /**
         * "staging" is returned only when no name is stored. EndpointUtil checks hasServerName
         * before calling this.
         */
        fun serverName(context: Context): String {
            return sharedPreferences(context).getString(SERVER_NAME_KEY, "staging")!!
        }

        /**
         * After removal, EndpointUtil goes back to the production hosts.
         */
        fun invalidateServerName(context: Context) {
            sharedPreferences(context).edit().remove(SERVER_NAME_KEY).commit()
        }
    }
}
