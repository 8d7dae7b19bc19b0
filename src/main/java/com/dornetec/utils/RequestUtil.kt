package com.dornetec.utils

import com.google.gson.Gson
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Enqueues the endpoints' requests on their client, so the callback runs on OkHttp's thread. A given
 * token goes as is in the Authorization header, the same value the web views' Authorization cookie
 * carries.
 */
class RequestUtil(private val client: OkHttpClient) {

    // The params go as a JSON object, e.g. {"email": "…"} or the graph query's operationName and query.
    fun POST(url: String, params: Map<String, String>, token: String?, callback: Callback) {
        val body = RequestBody.create(JSON, Gson().toJson(params))
        client.newCall(request(url, token).post(body).build()).enqueue(callback)
    }

    fun DELETE(url: String, token: String?, callback: Callback) {
        client.newCall(request(url, token).delete().build()).enqueue(callback)
    }

    private fun request(url: String, token: String?): Request.Builder {
        val builder = Request.Builder().url(url)
        token?.let { builder.header("Authorization", it) }
        return builder
    }

    companion object {
        private val JSON = MediaType.get("application/json; charset=utf-8")
    }
}
