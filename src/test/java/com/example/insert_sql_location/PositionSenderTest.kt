/*
 * Runs MainActivity, the position sender, under Robolectric against a local backend server. setUp
 * grants the location permissions and maps the bind intent for LocationService to a created
 * service, whose GPS listener receives locations simulated through the shadow LocationManager. The
 * tests cover saving settings through the back dialog, the search toast, the once-a-second send
 * loop with its start and stop buttons, behaviour without background location, and listing the
 * latest records. Sending is checked by reading the server's records for the device.
 */
package com.example.insert_sql_location

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import backend.BackendServer

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PositionSenderTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = startBackend()
        // One test later denies the background permission again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // The host creates the bound service and hands its binder to the connection.
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        // bindService with this intent then connects to the created service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, LocationService::class.java),
            ComponentName(app, LocationService::class.java), service.onBind(null))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * setup runs the activity through create, start and resume.
     */
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun fix(lat: Double, lng: Double) {
        // Carries current wall-clock and elapsed-realtime timestamps.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The simulated location reaches LocationService.onLocationChanged; idling runs the
        // pending main-looper work.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The loop ticks on the main looper's clock and sends only when a second has passed on the wall clock. */
    private fun nextTick() {
        // The real second passes the wall-clock check, and idleFor then runs the looper's next
        // tick.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Counts live threads with Volley classes on their stacks; a steady count across sends means
     * no new queue was created.
     */
    private fun volleyThreads() = Thread.getAllStackTraces().keys.count { thread ->
        thread.stackTrace.any { it.className.startsWith("com.android.volley") }
    }

    @Test
    fun theSettingsAreLoadedAndSavedThroughTheBackDialog() {
        // Saved before launch so the screen loads them into its fields.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("selectedRadio", "on").putString("deviceId", "7").commit()
        val activity = open()
        assertTrue(activity.findViewById<RadioButton>(R.id.radio_on).isChecked)
        assertEquals("7", activity.findViewById<EditText>(R.id.edit_device_id).text.toString())
        assertEquals(server.address, activity.findViewById<EditText>(R.id.edit_server_address).text.toString())

        activity.findViewById<RadioButton>(R.id.radio_off).isChecked = true
        activity.findViewById<EditText>(R.id.edit_device_id).setText("8")
        // Back opens a confirmation dialog; its positive button saves the fields and finishes the
        // activity.
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        assertEquals("off", settings.getString("selectedRadio", null))
        assertEquals("8", settings.getString("deviceId", null))
        assertEquals(server.address, settings.getString("serverAddress", null))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchShowsTheCurrentFix() {
        val activity = open()
        fix(35.1, 129.2)

        activity.findViewById<Button>(R.id.button_search).performClick()

        // The toast shows the latitude and longitude of the current location.
        assertEquals("현재 위치 - 위도(LAT): 35.1, 경도(LNG): 129.2", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startSendsChangedFixesOnceASecondUntilStopped() {
        val activity = open()
        activity.findViewById<RadioButton>(R.id.radio_on).isChecked = true
        activity.findViewById<EditText>(R.id.edit_device_id).setText("7")
        fix(35.1, 129.2)
        val start = activity.findViewById<Button>(R.id.location_send_start)

        val logs = activity.findViewById<TextView>(R.id.logs)

        start.performClick()
        // The first tick waits for the UI thread like every other.
        Thread.sleep(300)
        // Nothing is sent before the first tick has run on the UI thread.
        assertEquals(0, records(server, "dis_7").length())
        waitUntil { logs.text.startsWith("Message: location inserted") }
        assertEquals(1, records(server, "dis_7").length())
        // Start stays disabled while the loop runs.
        assertFalse(start.isEnabled)
        val queueThreads = volleyThreads()
        nextTick()
        // An unchanged location is logged as "위치 변함 없음" and not sent.
        assertTrue(logs.text.startsWith("Message: 위치 변함 없음"))
        fix(35.3, 129.4)
        nextTick()
        waitUntil { records(server, "dis_7").length() == 2 }
        assertEquals("35.3", records(server, "dis_7").getJSONObject(1).getString("LAT"))
        // The later send did not add Volley threads.
        assertEquals(queueThreads, volleyThreads())

        activity.findViewById<Button>(R.id.location_send_stop).performClick()
        nextTick()
        // One tick after stop, start is enabled again.
        assertTrue(start.isEnabled)
        nextTick()
        // Further ticks after stop send nothing.
        assertEquals(2, records(server, "dis_7").length())
    }

    @Test
    fun withoutBackgroundLocationTheScreenSearchesSendsAndCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen.get()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        val logs = activity.findViewById<TextView>(R.id.logs)

        activity.findViewById<Button>(R.id.button_search).performClick()
        // Searching before any location arrives shows "위치 정보가 없습니다.".
        assertEquals("위치 정보가 없습니다.", ShadowToast.getTextOfLatestToast())
        activity.findViewById<Button>(R.id.location_send_start).performClick()
        // Starting without a location logs a line beginning with "서버 요청 실패".
        waitUntil { logs.text.startsWith("서버 요청 실패") }
        fix(35.1, 129.2)
        nextTick()
        // Once a location arrives, the next tick sends it.
        waitUntil { logs.text.startsWith("Message: location inserted") }

        screen.destroy()
        nextTick()
        // After destroy the log stays unchanged, so the loop ended with the screen.
        assertTrue(logs.text.startsWith("Message: location inserted"))
    }

    @Test
    fun latestListsTheDevicesRecordsInSeoulTimeOrTheServerError() {
        val record = insertRecord(server, "res_test", "35.1", "129.2")
        val activity = open()
        val logs = activity.findViewById<TextView>(R.id.logs)

        activity.findViewById<Button>(R.id.button_latest).performClick()

        waitUntil { logs.text.isNotEmpty() }
        val seoul = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("Asia/Seoul"))
        // Each record is listed as DEVICE_ID, LAT, LNG and REG_DT in Seoul time, followed by a
        // blank line.
        assertEquals("DEVICE_ID: res_test\nLAT: 35.1\nLNG: 129.2\nREG_DT: ${seoul.format(Instant.parse(record.getString("REG_DT")))}\n\n",
            logs.text.toString())

        server.stop()
        activity.findViewById<Button>(R.id.button_latest).performClick()
        // With the server down the log shows the Volley error's text.
        waitUntil { logs.text.startsWith("com.android.volley.NoConnectionError") }
    }
}
