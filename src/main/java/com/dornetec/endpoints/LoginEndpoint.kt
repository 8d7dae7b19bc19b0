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

class LoginEndpoint {
    companion object {
        private var tokenHandler: ((String?, String?) -> Unit)? = null
        private var errorHandler: (() -> Unit)? = null

        private val client = OkHttpClient()
        private val requestUtil: RequestUtil = RequestUtil(client)

        public fun getTokenHandler(): ((String?, String?) -> Unit)? {
            return tokenHandler
        }

        public fun setTokenHandler(callback: ((String?, String?) -> Unit)?) {
            tokenHandler = callback
        }

        public fun getErrorHandler(): (() -> Unit)? {
            return errorHandler
        }

        public fun setErrorHandler(callback: (() -> Unit)?) {
            errorHandler = callback
        }

        public fun login(email: String, password: String, activity: AppCompatActivity) {
            val formData: HashMap<String, String> = hashMapOf<String, String>("email" to email, "password" to password)

            requestUtil.POST(EndpointUtil.login(activity), formData, null, object: Callback {
                override fun onResponse(call: Call, response: Response) {
                    activity.runOnUiThread(Runnable {
                        try {
                            val jsonRes = JsonParser().parse(response.body()?.string()).asJsonObject;
                            val token = jsonRes.get("token")?.asString
                            val error = jsonRes.get("error")?.asString

                            tokenHandler?.invoke(token, error)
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
