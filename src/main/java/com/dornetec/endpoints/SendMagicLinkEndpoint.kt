/*
 * Requests a sign-in link for an email address, posted without a token. It signals the outcome on
 * the activity's UI thread through two static handlers shared by every caller: messageHandler once
 * the server replies, and errorHandler on a network failure.
 */
package com.dornetec.endpoints

import androidx.appcompat.app.AppCompatActivity
import com.dornetec.utils.EndpointUtil
import com.dornetec.utils.RequestUtil
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class SendMagicLinkEndpoint {

    companion object {

        private val client = OkHttpClient()
        private val requestUtil = RequestUtil(client)
        var errorHandler: (() -> Unit)? = null
        var messageHandler: (() -> Unit)? = null

        fun sendMagicLink(activity: AppCompatActivity, email: String) {
            val formData: HashMap<String, String> = hashMapOf("email" to email)

            requestUtil.POST(EndpointUtil.sendMagicLink(activity), formData, null, object : Callback {

                // Every response, whatever its status code, counts as sent; the body is never
                // inspected, only closed.
                override fun onResponse(call: Call?, response: Response) {
                    // Closing here, before switching threads, releases the response, since nothing
                    // reads its body.
                    response.close()
                    activity.runOnUiThread {
                        try {
                            messageHandler?.invoke()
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

    }

}
