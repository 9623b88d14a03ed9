/*
 * Wraps Volley requests to the backend as suspend functions: each call builds a request, adds it
 * to one queue and suspends until Volley's response or error listener resumes the coroutine. Every
 * URL is the saved base address followed by a path. Devices and locations come back as JSONArray;
 * login returns the response text, and refresh returns whatever its listener resumes with.
 */
package com.example.insert_sql_location.controller

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend calls. The server address is the "serverAddress" setting that the position sender
 * (MainActivity) saves, and the token travels unchanged as the Authorization header.
 */
class NetworkController {

    private var requestQueue: RequestQueue? = null

    /**
     * Created on first use from the application context and then reused, so all calls on this
     * instance share one queue.
     */
    private fun queue(context: Context): RequestQueue =
        requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }

    /**
     * The setting is read on every call, so a changed address applies to the next request.
     */
    private fun url(context: Context, path: String): String {
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // 위치 전송 화면(MainActivity.loadData)과 같은 기본값
        return settings.getString("serverAddress", "http://location-server.example:3000") + path
    }

    suspend fun loginUser(context: Context, inviteCode: String, email: String, hashedPassword: String): String =
        suspendCancellableCoroutine { continuation ->
            val body = JSONObject().put("inviteCode", inviteCode).put("email", email).put("password", hashedPassword)
            // The three fields are sent as given; the coroutine resumes with the whole response
            // object as text.
            queue(context).add(JsonObjectRequest(Request.Method.POST, url(context, "/login"), body,
                { response -> continuation.resume(response.toString()) }, LoginErrorListener(continuation)))
        }

    suspend fun refreshToken(context: Context, token: String): String =
        suspendCancellableCoroutine { continuation ->
            queue(context).add(RefreshTokenRequest(url(context, "/refresh"), token,
                RefreshTokenResponseListener(continuation), RefreshTokenErrorListener(continuation)))
        }

    suspend fun getDevices(context: Context, token: String): JSONArray =
        requestArray(context, Request.Method.GET, "/devices", token, null)

    /**
     * Each period map becomes one JSON object in the posted array; an empty list posts [].
     */
    suspend fun getLocationsForPeriod(context: Context, token: String, periods: List<Map<String, Any?>>): JSONArray =
        requestArray(context, Request.Method.POST, "/locations", token, JSONArray(periods.map { JSONObject(it) }))

    /**
     * On error the coroutine resumes with Volley's error, so the suspended caller throws it.
     */
    private suspend fun requestArray(context: Context, method: Int, path: String, token: String, body: JSONArray?): JSONArray =
        suspendCancellableCoroutine { continuation ->
            queue(context).add(object : JsonArrayRequest(method, url(context, path), body,
                { response -> continuation.resume(response) }, { error -> continuation.resumeWithException(error) }) {
                // getHeaders returns only this entry, and the token is not prefixed.
                override fun getHeaders(): MutableMap<String, String> = hashMapOf("Authorization" to token)
            })
        }
}
