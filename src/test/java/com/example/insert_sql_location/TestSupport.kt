package com.example.insert_sql_location

import android.content.Context
import android.os.Looper

import backend.BackendServer

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in and points the server address setting at it. */
fun startBackend(): BackendServer {
    val server = BackendServer().start()
    // commit, unlike apply, writes synchronously, so the address is in place before this returns.
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .edit().putString("serverAddress", server.address).commit()
    return server
}

/** Runs the main looper until the condition holds: Volley and the services answer from other threads. */
fun waitUntil(condition: () -> Boolean) {
    // A 15-second cap, after which check throws IllegalStateException("timed out").
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep lets other threads deliver their replies between passes of the looper.
        Thread.sleep(10)
    }
}

/** Runs a suspend call of the app's and waits for its outcome. */
fun <T> outcomeOf(block: suspend () -> T): Result<T> {
    var outcome: Result<T>? = null
    // Unconfined starts the block on this thread, and after it suspends, waitUntil keeps the main
    // looper turning; runCatching keeps a thrown failure as the Result.
    CoroutineScope(Dispatchers.Unconfined).launch { outcome = runCatching { block() } }
    waitUntil { outcome != null }
    return outcome!!
}

/** A request straight to the backend stand-in: the status and the body. */
fun request(server: BackendServer, method: String, path: String, body: String? = null, token: String? = null): Pair<Int, String> {
    val connection = URL(server.address + path).openConnection() as HttpURLConnection
    connection.requestMethod = method
    token?.let { connection.setRequestProperty("Authorization", it) }
    if (body != null) {
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    // HttpURLConnection throws on inputStream for a status of 400 or more, so the body of an error
    // is read from errorStream.
    val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
    return connection.responseCode to stream.bufferedReader().readText()
}

const val INVITE_CODE = "CREW01"
const val EMAIL = "crew@example.com"
const val PASSWORD = "buoy1234"

fun loginToken(server: BackendServer): String {
    // The password is sent as a SHA-256 hex string, not as typed.
    val body = JSONObject().put("inviteCode", INVITE_CODE).put("email", EMAIL).put("password", sha256(PASSWORD))
    return JSONObject(request(server, "POST", "/login", body.toString()).second).getString("token")
}

fun sha256(text: String): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

fun insertRecord(server: BackendServer, deviceId: String, lat: String, lng: String): JSONObject {
    val body = JSONObject().put("LAT", lat).put("LNG", lng).put("DEVICE_ID", deviceId).put("IS_AES", "Y")
    request(server, "POST", "/location_insert", body.toString())
    val records = records(server, deviceId)
    // Records are appended, so the last is the newest; this throws if none came back.
    return records.getJSONObject(records.length() - 1)
}

/** The device's records from the last hour, as the backend stand-in lists them. */
fun records(server: BackendServer, deviceId: String) =
    org.json.JSONArray(request(server, "GET", "/location_getbytime/$deviceId/60").second)
