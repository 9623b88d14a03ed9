/*
 * Receives a distress alert's raw title and JSON body from the messaging service.
 */
package com.example.insert_sql_location.interfaces

interface OnFirebaseMessageReceivedListener {
    fun onFirebaseMessageReceived(title: String, message: String)
}
