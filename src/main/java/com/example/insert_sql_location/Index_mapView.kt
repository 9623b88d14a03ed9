/*
 * Shows the crew's devices in a table and as map markers, opens a calendar for one device, reacts
 * to pushed distress alerts and runs a session countdown. onCreate stores the intent's token and
 * user in AppSession, registers with the messaging service and starts the countdown. A lifecycle
 * coroutine then fills devicesMap through Utilitys_distress, hands it to the table and replays any
 * alert carried in the intent. Row taps, calendar results and alerts turn records into markers for
 * showOnMap, which needs the GoogleMap from onMapReady. When the countdown ends, the token is
 * renewed and the countdown starts over.
 */
package com.example.insert_sql_location

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.example.insert_sql_location.Model.AppSession
import com.example.insert_sql_location.Model.DeviceModel
import com.example.insert_sql_location.components.TableFragment
import com.example.insert_sql_location.controller.NetworkController
import com.example.insert_sql_location.controller.Utilitys_distress
import com.example.insert_sql_location.customCalendar.CustomCalendar_DialogFragment
import com.example.insert_sql_location.interfaces.OnFirebaseMessageReceivedListener
import com.example.insert_sql_location.interfaces.OnTableRowClickListener
import com.example.insert_sql_location.services.MyFirebaseMessagingService
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The device screen: the crew's devices in a table and on a map, each device's calendar of records,
 * distress alerts, and the session countdown that renews the token.
 */
class Index_mapView : AppCompatActivity(), OnMapReadyCallback, OnTableRowClickListener,
    OnFirebaseMessageReceivedListener {

    /**
     * Read from the intent in onCreate and replaced after each successful refresh; the calendar
     * dialog gets a copy of the value current at the long click, so later renewals do not reach a
     * dialog that is already open.
     */
    private lateinit var token: String
    private lateinit var tableFragment: TableFragment
    private lateinit var loginTimer: TextView
    /**
     * Null until onMapReady; before then showOnMap drops every marker.
     */
    private var googleMap: GoogleMap? = null
    private var sessionTimer: CountDownTimer? = null
    private val networkController = NetworkController()
    private val utilitysDistress = Utilitys_distress()
    /**
     * Keyed by the BUOY_ID that alerts carry; filled in onCreate and read when an alert arrives.
     */
    private val devicesMap = HashMap<String, DeviceModel>()

    companion object {
        // 30 × 60 × 1000 = 1,800,000 ms, so the first tick shows 30:00.
        private const val SESSION_MILLIS = 30 * 60 * 1000L
        private const val MAP_ZOOM = 14f
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.index)

        token = intent.getStringExtra("token") ?: ""
        AppSession.storeToken(token)
        AppSession.storeUserId(intent.getStringExtra("user") ?: "")
        loginTimer = findViewById(R.id.loginTimer)
        tableFragment = supportFragmentManager.findFragmentById(R.id.table_fragment) as TableFragment
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
        MyFirebaseMessagingService.setMessageReceivedListener(this)
        startSessionTimer()

        // 알림을 눌러 로그인한 경우 그 조난 알림을 함께 처리
        val messageJson = intent.getStringExtra("messageJson") ?: "{}"
        // The order matters: the table and the alert lookup both need devicesMap filled by
        // fetchDevices first. The coroutine is cancelled with the activity.
        lifecycleScope.launch {
            utilitysDistress.fetchDevices(this@Index_mapView, token, networkController, devicesMap)
            tableFragment.initializeData(devicesMap)
            // The "{}" default parses and has no BUOY_ID, so a plain login replays nothing.
            if (JSONObject(messageJson).has("BUOY_ID")) {
                onFirebaseMessageReceived("distress_alert", messageJson)
            }
        }
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
    }

    override fun onTableRowClick(deviceModel: DeviceModel) {
        // lastSeen is the newest record's JSON, or "" / "[]" when the device has none.
        val lastSeen = runCatching { JSONObject(deviceModel.lastSeen ?: "") }.getOrNull() ?: return
        // Both "" and "[]" fail to parse as an object, so runCatching yields null and the tap does
        // nothing; a record without numeric LAT and LNG is ignored the same way.
        val position = positionOf(lastSeen) ?: return
        showOnMap(listOf(MarkerOptions().position(position).title(deviceModel.buoyName)))
    }

    override fun onTableRowLongClick(deviceModel: DeviceModel) {
        // The "calendar" tag is how the dialog is found again.
        CustomCalendar_DialogFragment.newInstance(deviceModel, token).show(supportFragmentManager, "calendar")
    }

    override fun customCalendar_selected_date_location_data(deviceModel: DeviceModel, jsonData: String) {
        // An empty string means the calendar has no records to show; JSONArray would throw on it.
        if (jsonData.isEmpty()) return
        val records = JSONArray(jsonData)
        // Records without numeric LAT and LNG are dropped; each kept one carries its REG_DT as the
        // snippet.
        val markers = (0 until records.length()).mapNotNull { i ->
            val record = records.getJSONObject(i)
            positionOf(record)?.let {
                MarkerOptions().position(it).title(deviceModel.buoyName).snippet(record.optString("REG_DT"))
            }
        }
        showOnMap(markers)
    }

    /**
     * Called on the messaging service's thread, so the screen is updated on the UI thread.
     */
    override fun onFirebaseMessageReceived(title: String, message: String) {
        runOnUiThread {
            val alert = JSONObject(message)
            val buoyId = alert.optString("BUOY_ID")
            // An unknown or missing BUOY_ID leaves the table alone, but the marker is still
            // placed.
            devicesMap[buoyId]?.let {
                // Only regDT differs in the copy the table receives; devicesMap keeps the old
                // model.
                tableFragment.updateDataAndBlinkRow(buoyId, it.copy(regDT = alert.optString("REG_DT")))
            }
            // LAT and LNG arrive as raw strings and parseCoordinate returns degree strings; in the
            // tests "35123456780" and "128300000000" end as 35.205761 and 128.5.
            val (lat, lng) = utilitysDistress.parseCoordinate(alert.optString("LAT", "0"), alert.optString("LNG", "0"))
            showOnMap(listOf(MarkerOptions().position(LatLng(lat.toDouble(), lng.toDouble())).title(alert.optString("BUOY_NM"))))
        }
    }

    private fun positionOf(record: JSONObject): LatLng? {
        // optDouble gives NaN for a missing key or a non-numeric value and accepts numeric strings
        // such as "35.1".
        val lat = record.optDouble("LAT")
        val lng = record.optDouble("LNG")
        return if (lat.isNaN() || lng.isNaN()) null else LatLng(lat, lng)
    }

    private fun showOnMap(markers: List<MarkerOptions>) {
        val map = googleMap ?: return
        if (markers.isEmpty()) return
        // Markers accumulate; nothing removes earlier ones.
        markers.forEach { map.addMarker(it) }
        // The camera goes to the last marker, which for a calendar result is the last record in
        // the array.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.last().position, MAP_ZOOM))
    }

    // 세션 남은 시간 표시, 0이 되면 토큰 갱신 후 다시 시작
    private fun startSessionTimer() {
        sessionTimer = object : CountDownTimer(SESSION_MILLIS, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // For example 1,799,400 ms → 1799 s → 29 minutes and 59 seconds, shown as "29:59".
                val seconds = millisUntilFinished / 1000
                loginTimer.text = "%02d:%02d".format(seconds / 60, seconds % 60)
            }

            override fun onFinish() {
                // The last onTick usually still shows time left, so the end is written explicitly.
                loginTimer.text = "00:00"
                lifecycleScope.launch {
                    try {
                        // A failed refresh keeps the old token.
                        token = networkController.refreshToken(this@Index_mapView, token)
                        AppSession.storeToken(token)
                    } catch (e: Exception) {
                        Log.e("RefreshTokenError", e.toString())
                    }
                    // The countdown restarts after success or failure; the new timer replaces
                    // sessionTimer, so onDestroy cancels the one that is running.
                    startSessionTimer()
                }
            }
        }.start()
    }

    override fun onDestroy() {
        // Cancelling keeps onFinish from starting a refresh after the screen is gone.
        sessionTimer?.cancel()
        super.onDestroy()
    }
}
