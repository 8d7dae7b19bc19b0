package com.dornetec.endpoints

import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonParser
import com.dornetec.utils.EndpointUtil
import com.dornetec.utils.RequestUtil
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class BadgeCountEndpoint {
    companion object {
        private var badgeCountHandler: ((Int?) -> Unit)? = null
        private var errorHandler: (() -> Unit)? = null

        private val client = OkHttpClient()
        private val requestUtil: RequestUtil = RequestUtil(client)

        public fun getBadgeCountHandler(): ((Int?) -> Unit)? {
            return badgeCountHandler
        }

        public fun setBadgeCountHandler(callback: ((Int?) -> Unit)?) {
            badgeCountHandler = callback
        }

        public fun getErrorHandler(): (() -> Unit)? {
            return errorHandler
        }

        public fun setErrorHandler(callback: (() -> Unit)?) {
            errorHandler = callback
        }

        public fun badgeCount(activity: AppCompatActivity, token: String) {
            val gqlQuery: HashMap<String, String> = hashMapOf<String, String>("operationName" to "CurrentUserData", "query" to "{me {notifications(read: false) { totalCount }}}")

            requestUtil.POST(EndpointUtil.profile(activity), gqlQuery, token, object: Callback {
                override fun onResponse(call: Call, response: Response) {
                    activity.runOnUiThread(Runnable {
                        try {
                            val jsonRes = JsonParser().parse(response.body()?.string()).asJsonObject;
                            val error = jsonRes.get("error")?.asString
                            val totalCount = jsonRes.get("data").asJsonObject.get("me").asJsonObject.get("notifications").asJsonObject.get("totalCount")?.asInt

                            badgeCountHandler?.invoke(totalCount)
                        } catch (e: Exception) {
                            this@Companion.errorHandler?.invoke()
                        }
                    })
                }

                override fun onFailure(call: Call, e: IOException) {
                    activity.runOnUiThread(Runnable {
                        this@Companion.errorHandler?.invoke()
                    })
                }
            })
        }
    }
}
