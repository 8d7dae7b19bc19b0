/*
 * Builds absolute URLs for the web, auth and graph services. Each method checks whether a server
 * name is stored. If one is, it puts that name into a development host name; if not, it returns a
 * fixed production host. The stored name is read again on every call, so a change takes effect on
 * the next URL that is built.
 */
package com.dornetec.utils

import androidx.appcompat.app.AppCompatActivity

class EndpointUtil {
    companion object {
        fun baseUrl(activity: AppCompatActivity): String {
            return if (SharedPreferencesUtil.hasServerName(activity)) {
                "https://eu-west-1-dev-${SharedPreferencesUtil.serverName(activity)}-web.acme.example"
            } else {
                "https://app.acme.example"
            }
        }

        fun login(activity: AppCompatActivity): String {
            return if (SharedPreferencesUtil.hasServerName(activity)) {
                "https://eu-west-1-dev-${SharedPreferencesUtil.serverName(activity)}-aditus.acme.example/auth/sign_in"
            } else {
                "https://auth.acme.example/auth/sign_in"
            }
        }

        fun logout(activity: AppCompatActivity): String {
            return if (SharedPreferencesUtil.hasServerName(activity)) {
                "https://eu-west-1-dev-${SharedPreferencesUtil.serverName(activity)}-aditus.acme.example/auth/sign_out"
            } else {
                "https://auth.acme.example/auth/sign_out"
            }
        }

        /**
         * The URL ends with "auth_code=", so callers append the code directly; this method does no
         * encoding.
         */
        fun exchangeToken(activity: AppCompatActivity): String {
            return if (SharedPreferencesUtil.hasServerName(activity)) {
                "https://eu-west-1-dev-${SharedPreferencesUtil.serverName(activity)}-aditus.acme.example/auth/tokens?auth_code="
            } else {
                "https://auth.acme.example/auth/tokens?auth_code="
            }
        }

        fun sendMagicLink(activity: AppCompatActivity): String {
            return if (SharedPreferencesUtil.hasServerName(activity)) {
                "https://eu-west-1-dev-${SharedPreferencesUtil.serverName(activity)}-aditus.acme.example/auth/magic_link"
            } else {
                "https://auth.acme.example/auth/magic_link"
            }
        }

        /**
         * Points at the graph query endpoint on the "next" host, not at the web host.
         */
        fun profile(activity: AppCompatActivity): String {
            return if (SharedPreferencesUtil.hasServerName(activity)) {
                "https://eu-west-1-dev-${SharedPreferencesUtil.serverName(activity)}-next.acme.example/graph/query"
            } else {
                "https://next.acme.example/graph/query"
            }
        }

        /**
         * The path is joined straight onto the host, so it must start with "/". In production the
         * default is returned unchanged, so callers pass the full production URL that matches the
         * path, as loadHomeModal does.
         */
        fun openPage(activity: AppCompatActivity, default: String, path: String): String {
            return if (SharedPreferencesUtil.hasServerName(activity)) {
                "https://eu-west-1-dev-${SharedPreferencesUtil.serverName(activity)}-web.acme.example$path"
            } else {
                default
            }
        }
    }
}
