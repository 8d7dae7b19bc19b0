package com.dornetec.endpoints

import androidx.appcompat.app.AppCompatActivity
import com.dornetec.utils.EndpointUtil
import com.dornetec.utils.RequestUtil
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

class LogoutEndpoint {
    companion object {
        private var logoutHandler: (() -> Unit)? = null
        private var errorHandler: (() -> Unit)? = null

        private val client = OkHttpClient()
        private val requestUtil: RequestUtil = RequestUtil(client)

        public fun getLogoutHandler(): (() -> Unit)? {
            return logoutHandler
        }

        public fun setLogoutHandler(callback: (() -> Unit)?) {
            logoutHandler = callback
        }

        public fun getErrorHandler(): (() -> Unit)? {
            return errorHandler
        }

        public fun setErrorHandler(callback: (() -> Unit)?) {
            errorHandler = callback
        }

        public fun logout(activity: AppCompatActivity, token: String) {

            requestUtil.DELETE(EndpointUtil.logout(activity), token, object: Callback {
                override fun onResponse(call: Call, response: Response) {
                    response.close()
                    activity.runOnUiThread(Runnable {
                        try {
                            this@Companion.logoutHandler?.invoke()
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
