/*
 * Asks the server which sign-in method applies to an email address, posting it without a token. It
 * reports the method, SSO URL and error message to methodHandler on the UI thread. The handlers
 * live on the companion, so they are set before retrieveLoginMethod is called and are shared by
 * every caller. Network failures and unparseable bodies go to errorHandler.
 */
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

class RequestLoginMethodEndpoint {

    companion object {

        private val client = OkHttpClient()
        private val requestUtil = RequestUtil(client)
        var errorHandler: (() -> Unit)? = null
        var methodHandler: ((String?, String?, String?) -> Unit)? = null

        fun retrieveLoginMethod(email: String, activity: AppCompatActivity) {
            val formData: HashMap<String, String> = hashMapOf("email" to email)

            requestUtil.POST(EndpointUtil.login(activity), formData, null, object : Callback {

                override fun onResponse(call: Call?, response: Response) {
                    activity.runOnUiThread {
                        try {
                            val parser = JsonParser()
                            val elem = parser.parse(response.body()?.string())
                            val obj = elem.asJsonObject
                            // Each field is read with a safe call, so an absent key passes null
                            // instead of failing; a reply holding only error still yields
                            // methodHandler(null, null, message).
                            val method = obj.get("method")?.asString
                            val ssoUrl = obj.get("sso_url")?.asString
                            val errorMessage = obj.get("error")?.asString
                            methodHandler?.invoke(method, ssoUrl, errorMessage)
                        } catch (e: Exception) {
                            errorHandler?.invoke()
                        }
                    }
                }

                override fun onFailure(call: okhttp3.Call?, e: IOException?) {
                    activity.runOnUiThread {
                        errorHandler?.invoke()
                    }
                }
            })
        }

    }

}
