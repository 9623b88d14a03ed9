/*
 * Sends a JSON POST with no body and the current token as its Authorization header; replies go to
 * the given listeners.
 */
package com.example.insert_sql_location.controller

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class RefreshTokenRequest(url: String, private val currentToken: String, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener)
    : JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        // The token is sent exactly as passed, with no scheme prefix added.
        val headers = HashMap<String, String>()
        headers["Authorization"] = currentToken
        return headers
    }
}
