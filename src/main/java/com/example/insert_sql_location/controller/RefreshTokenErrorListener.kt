/*
 * Fails a suspended token-refresh coroutine with an exception when Volley reports an error.
 */
package com.example.insert_sql_location.controller

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

class RefreshTokenErrorListener(private val continuation: CancellableContinuation<String>)
    : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        // Only the error's text is kept here, without any status code or response body.
        continuation.resumeWithException(Exception(error.toString()))
    }
}
