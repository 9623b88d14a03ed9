/*
 * Process-wide singleton holding a token and user id; both stay null until stored.
 */
package com.example.insert_sql_location.Model

object AppSession {
    var token: String? = null
    var userId: String? = null

    fun storeToken(token: String) {
        this.token = token
    }

    fun storeUserId(userId: String) {
        this.userId = userId
    }
}
