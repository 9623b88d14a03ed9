// Stand-in for the buoy-tracking backend, which can't be had: a small HTTP server on a local port that
// follows the backend contract (login, token renewal, devices, location records). Users and devices
// come from seed.json beside this file; tokens and location records are kept in memory.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class BackendServer(port: Int = 0) {

    private class Record(val deviceId: String, val lat: Any, val lng: Any, val time: Instant) {
        fun toJson(): JSONObject = JSONObject().put("REG_DT", TIME_FORMAT.format(time)).put("LAT", lat).put("LNG", lng)
    }

    private val seed = JSONObject(javaClass.getResource("/backend/seed.json")!!.readText())
    private val sessions = ConcurrentHashMap<String, JSONObject>()
    private val records = CopyOnWriteArrayList<Record>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 400, JSONObject().put("error", e.toString()))
            }
        }
    }

    fun start(): BackendServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            path == listOf("login") -> login(exchange, JSONObject(body))
            path == listOf("location_insert") -> {
                val record = JSONObject(body)
                records.add(Record(record.getString("DEVICE_ID"), record.get("LAT"), record.get("LNG"), Instant.now()))
                reply(exchange, 200, JSONObject().put("message", "location inserted"))
            }
            path.size == 3 && path[0] == "location_getbytime" -> {
                val since = Instant.now().minusSeconds(path[2].toLong() * 60)
                val found = records.filter { it.deviceId == path[1] && !it.time.isBefore(since) }
                reply(exchange, 200, JSONArray(found.map { it.toJson().put("DEVICE_ID", it.deviceId) }))
            }
            else -> {
                val token = exchange.requestHeaders.getFirst("Authorization")
                val user = token?.let { sessions[it] }
                    ?: return reply(exchange, 401, JSONObject().put("error", "invalid token"))
                when (path) {
                    listOf("refresh") -> {
                        sessions.remove(token)
                        reply(exchange, 200, JSONObject().put("token", newSession(user)))
                    }
                    listOf("devices") -> reply(exchange, 200, devices(user.getString("inviteCode")))
                    listOf("locations") -> reply(exchange, 200, locations(JSONArray(body)))
                    else -> reply(exchange, 404, JSONObject().put("error", "not found"))
                }
            }
        }
    }

    private fun login(exchange: HttpExchange, request: JSONObject) {
        val users = seed.getJSONArray("users")
        val user = (0 until users.length()).map { users.getJSONObject(it) }.firstOrNull {
            it.getString("inviteCode") == request.optString("inviteCode") &&
                it.getString("email") == request.optString("email") &&
                it.getString("password").equals(request.optString("password"), ignoreCase = true)
        } ?: return reply(exchange, 401, JSONObject().put("error", "invalid credentials"))
        reply(exchange, 200, JSONObject().put("token", newSession(user)).put("user", user.getString("user")))
    }

    private fun newSession(user: JSONObject): String = UUID.randomUUID().toString().also { sessions[it] = user }

    private fun devices(inviteCode: String): JSONArray {
        val devices = seed.getJSONArray("devices")
        val result = JSONArray()
        for (i in 0 until devices.length()) {
            val device = JSONObject(devices.getJSONObject(i).toString())
            if (device.remove("inviteCode") != inviteCode) continue
            val newest = records.filter { it.deviceId == device.getString("BUOY_ID") }.maxByOrNull { it.time }
            result.put(device.put("lastSeen", newest?.toJson() ?: JSONArray()))
        }
        return result
    }

    private fun locations(periods: JSONArray): JSONArray {
        val result = JSONArray()
        for (i in 0 until periods.length()) {
            val period = periods.getJSONObject(i)
            val buoyId = period.getString("BUOY_ID")
            val start = Instant.parse(period.getString("start"))
            val end = Instant.parse(period.getString("end"))
            val found = records.filter { it.deviceId == buoyId && !it.time.isBefore(start) && !it.time.isAfter(end) }
            result.put(JSONObject().put("BUOY_ID", buoyId).put("locations", JSONArray(found.map { it.toJson() })))
        }
        return result
    }

    private fun reply(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    }
}
