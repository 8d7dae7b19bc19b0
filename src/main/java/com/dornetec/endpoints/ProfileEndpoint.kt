/*
 * Fetches the signed-in user's profile by posting a query with the caller's token. It parses the
 * JSON reply and hands the fields to profileHandler on the activity's UI thread. Both handlers are
 * static fields on the companion, so the caller assigns them before calling profile, and every
 * caller shares them. Transport failures and parse exceptions go to errorHandler.
 */
package com.dornetec.endpoints

import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dornetec.utils.EndpointUtil
import com.dornetec.utils.RequestUtil
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class ProfileEndpoint {

    companion object {

        private val client = OkHttpClient()
        private val requestUtil = RequestUtil(client)
        /**
         * A handler left null is skipped by the safe calls, so a reply that arrives while none is
         * set is dropped.
         */
        var errorHandler: (() -> Unit)? = null
        var profileHandler: ((Int?, String?, String?, String?, JsonArray?, String?) -> Unit)? = null

        fun profile(activity: AppCompatActivity, token: String) {
            val params = hashMapOf(
                "operationName" to "CurrentUserData",
                "query" to "{ me { id name email avatar { medium small original } organization { title } teams { edges { node { title } } } } }"
            )
            requestUtil.POST(EndpointUtil.profile(activity), params, token, object : Callback {
                override fun onResponse(call: Call?, response: Response) {
                    activity.runOnUiThread {
                        try {
                            val parser = JsonParser()
                            val elem = parser.parse(response.body()?.string())
                            val obj = elem.asJsonObject
                            val errorMessage = obj.get("error")?.asString
                            val data = obj.get("data")
                            // A body without a data.me object, or a me without organization or
                            // teams, throws here or below and falls to errorHandler, so
                            // errorMessage reaches profileHandler only alongside a full profile.
                            val me = data.asJsonObject.get("me").asJsonObject
                            val id = me.get("id")?.asInt
                            val name = me.get("name")?.asString
                            val avatarUrl = getAvatar(me)
                            val organizationTitle = me.get("organization").asJsonObject
                                .get("title")?.asString
                            // teamTitles is the raw edges array, each element shaped as { node {
                            // title } }, not a list of strings.
                            val teamTitles = me.get("teams").asJsonObject.get("edges")
                                ?.asJsonArray
                            profileHandler?.invoke(id, name, avatarUrl, organizationTitle, teamTitles, errorMessage)
                        } catch (e: Exception) {
                            errorHandler?.invoke()
                        }
                    }
                }

                override fun onFailure(call: Call?, e: IOException?) {
                    activity.runOnUiThread {
                        errorHandler?.invoke()
                    }
                }
            })
        }

        // Medium-size avatar URL, or null when it is missing
        internal fun getAvatar(me: JsonObject): String? {
            // Any missing step in avatar.medium, including a JSON null, throws and is caught here,
            // so a missing avatar never fails the whole profile.
            try {
                return me.get("avatar").asJsonObject.get("medium").asString
            } catch (e: Exception) {
                return null
            }
        }

    }

}
