/*
 * Fails a suspended login coroutine with an exception that carries the HTTP status and response
 * body.
 */
package com.example.insert_sql_location.controller

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

class LoginErrorListener(private val continuation: CancellableContinuation<String>) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // When no HTTP response arrived, the status becomes -1 and the message falls back to the
        // error's own text.
        val statusCode = error.networkResponse?.statusCode ?: -1
        val errorMessage = error.networkResponse?.data?.let { String(it, Charsets.UTF_8) } ?: error.toString()

        continuation.resumeWithException(Exception("Error $statusCode: $errorMessage"))
    }
}
