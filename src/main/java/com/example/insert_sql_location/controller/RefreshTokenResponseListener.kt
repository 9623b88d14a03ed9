/*
 * Completes a suspended token-refresh coroutine with the new token read from a successful JSON
 * reply.
 */
package com.example.insert_sql_location.controller

import com.android.volley.Response
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class RefreshTokenResponseListener(private val continuation: CancellableContinuation<String>)
    : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        // A reply without a token field makes getString throw, so the coroutine resumes with that
        // exception instead.
        try {
            val newToken = response.getString("token")
            continuation.resume(newToken)
        } catch (e: Exception) {
            continuation.resumeWithException(e)
        }
    }
}
