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

class ExchangeTokenEndpoint {
    companion object {
        private var exchangeHandler: ((String?, String?) -> Unit)? = null
        private var errorHandler: (() -> Unit)? = null

        private val client = OkHttpClient()
        private val requestUtil: RequestUtil = RequestUtil(client)

        public fun getExchangeHandler(): ((String?, String?) -> Unit)? {
            return exchangeHandler
        }

        public fun setExchangeHandler(callback: ((String?, String?) -> Unit)?) {
            exchangeHandler = callback
        }

        public fun getErrorHandler(): (() -> Unit)? {
            return errorHandler
        }

        public fun setErrorHandler(callback: (() -> Unit)?) {
            errorHandler = callback
        }

        public fun exchangeToken(authCode: String, activity: AppCompatActivity) {
            val formData: HashMap<String, String> = hashMapOf<String, String>()

            requestUtil.POST(EndpointUtil.exchangeToken(activity).plus(authCode), formData, null, object: Callback {
                override fun onResponse(call: Call, response: Response) {
                    activity.runOnUiThread(Runnable {
                        try {
                            val jsonRes = JsonParser().parse(response.body()?.string()).asJsonObject;
                            val token = jsonRes.get("token")?.asString
                            val error = jsonRes.get("error")?.asString

                            exchangeHandler?.invoke(token, error)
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
