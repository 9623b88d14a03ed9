/*
 * Runs Index_mapView under Robolectric against a local backend server. setUp starts the server,
 * logs in, inserts one record for dis_1001 and launches the screen with the token; it then hands
 * the screen a mocked GoogleMap and waits for both device rows. The tests read the table's rows,
 * tap and long-press them, drive the calendar dialog's buttons and cells, feed alerts and advance
 * the main looper past the session countdown. Markers are checked by verifying addMarker calls on
 * the mock, and CameraUpdateFactory is mocked statically so showOnMap can move the camera.
 */
package com.example.insert_sql_location

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import backend.BackendServer

import com.example.insert_sql_location.Model.AppSession
import com.example.insert_sql_location.customCalendar.CalendarAdapter
import com.example.insert_sql_location.customCalendar.CustomCalendar_DialogFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The table sizes its text by the screen density; a phone has at least xhdpi.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class DeviceScreenTest {

    private lateinit var server: BackendServer
    private lateinit var token: String
    private lateinit var record: JSONObject
    private lateinit var screen: Index_mapView
    private lateinit var camera: MockedStatic<CameraUpdateFactory>
    /**
     * Every marker the screen shows reaches this mock through addMarker, where markers() captures
     * it.
     */
    private val map: GoogleMap = Mockito.mock(GoogleMap::class.java)
    /**
     * Saved so tearDown can restore the zone the other tests expect.
     */
    private val defaultZone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // The calendar counts records by their day in Seoul, the crew's time zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"))
        // Static calls such as newLatLngZoom return mock results; tearDown closes this mock.
        camera = Mockito.mockStatic(CameraUpdateFactory::class.java)
        server = startBackend()
        token = loginToken(server)
        // The record's REG_DT is later compared with the table cell and the marker snippet.
        record = insertRecord(server, "dis_1001", "35.1", "129.2")
        val intent = Intent(RuntimeEnvironment.getApplication(), Index_mapView::class.java)
            .putExtra("token", token).putExtra("user", "crew01").putExtra("group_name", INVITE_CODE)
            .putExtra("messageJson", "{}")
        screen = Robolectric.buildActivity(Index_mapView::class.java, intent).setup().get()
        // No Play services run here: play their part and hand the screen its map.
        screen.onMapReady(map)
        // Two rows, one for each device the server knows.
        waitUntil { rows().size == 2 }
        // A device seen today may already have been shown while the table was built.
        Mockito.clearInvocations(map)
    }

    @After
    fun tearDown() {
        server.stop()
        camera.close()
        TimeZone.setDefault(defaultZone)
    }

    /**
     * Each child of R.id.sensors is one device row.
     */
    private fun rows(): List<LinearLayout> {
        val sensors = screen.findViewById<LinearLayout>(R.id.sensors)
        return (0 until sensors.childCount).map { sensors.getChildAt(it) as LinearLayout }
    }

    /**
     * Assumes every cell of a row is a TextView.
     */
    private fun texts(row: LinearLayout) = (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }

    /**
     * Formats a UTC instant as Seoul time in the Korean locale, as the screen shows it; "a" gives
     * the Korean AM/PM marker.
     */
    private fun kst(utc: String, pattern: String) =
        DateTimeFormatter.ofPattern(pattern, Locale.KOREA).withZone(ZoneId.of("Asia/Seoul")).format(Instant.parse(utc))

    private fun markers(count: Int): List<MarkerOptions> {
        val captor = ArgumentCaptor.forClass(MarkerOptions::class.java)
        // Fails unless addMarker was called exactly count times; markers(0) asserts that none were
        // added.
        Mockito.verify(map, Mockito.times(count)).addMarker(captor.capture())
        return captor.allValues
    }

    @Test
    fun theTableListsTheCrewsDevicesWithTheirLastSeenTime() {
        // Columns are index, serial, name and the Seoul time of the last record.
        assertEquals(listOf("1", "SN-1001", "1호 부이", kst(record.getString("REG_DT"), "yyyy. MM. dd.\na hh:mm:ss")), texts(rows()[0]))
        // A device without records shows "No Data".
        assertEquals(listOf("2", "SN-2001", "2호 부이", "No Data"), texts(rows()[1]))
        assertEquals(token, AppSession.token)
    }

    @Test
    fun aTapBlinksTheRowAndShowsTheLastPositionOnTheMap() {
        val row = rows()[0]
        row.performClick()

        // The tag turns "RED" at once and back to "BLACK" after one second of looper time.
        assertEquals("RED", row.tag)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("BLACK", row.tag)
        val marker = markers(1).single()
        assertEquals(LatLng(35.1, 129.2), marker.position)
        assertEquals("1호 부이", marker.title)
    }

    /**
     * Passing the previous dialog makes the wait skip it while it is still registered under the
     * tag.
     */
    private fun openCalendar(old: CustomCalendar_DialogFragment? = null): View {
        rows()[0].performLongClick()
        val fragments = screen.supportFragmentManager
        waitUntil { fragments.findFragmentByTag("calendar").let { it != null && it !== old && it.view != null } }
        return fragments.findFragmentByTag("calendar")!!.requireView()
    }

    /**
     * Creates and binds a fresh holder for every adapter position, so each cell's texts can be
     * read whether or not the list laid it out.
     */
    private fun cells(calendar: View): List<CalendarAdapter.ViewHolder> {
        val list = calendar.findViewById<RecyclerView>(R.id.calendar_list)
        val adapter = list.adapter as CalendarAdapter
        return (0 until adapter.itemCount).map { position ->
            adapter.onCreateViewHolder(list, 0).also { adapter.onBindViewHolder(it, position) }
        }
    }

    /**
     * Null when no cell, or more than one, shows today's two-digit day.
     */
    private fun todaysCell(calendar: View) = cells(calendar).singleOrNull { it.dayTv.text == "%02d".format(LocalDate.now().dayOfMonth) }

    /**
     * The click counts as done once the header shows the target month in "MMMM yyyy" form.
     */
    private fun turn(calendar: View, button: Int, month: LocalDate) {
        calendar.findViewById<Button>(button).performClick()
        val shown = month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()))
        waitUntil { calendar.findViewById<TextView>(R.id.month_year_tv).text == shown }
    }

    @Test
    fun theCalendarCountsRecordsPerDayAndPutsTheChosenDayOnTheMap() {
        val today = LocalDate.now()
        var calendar = openCalendar()
        // "1개" is the count of one record for today.
        waitUntil { todaysCell(calendar)?.dateTv?.text == "1개" }
        assertEquals("1호 부이 (dis_1001)", calendar.findViewById<TextView>(R.id.calendar_device_id).text.toString())

        // A day chosen before the month changes is no longer chosen.
        todaysCell(calendar)!!.itemView.performClick()
        turn(calendar, R.id.next_month, today.plusMonths(1))
        // After the month changes, no cell keeps a highlight.
        assertTrue(cells(calendar).all { it.cardView.cardBackgroundColor.defaultColor == Color.WHITE })
        calendar.findViewById<Button>(R.id.btnConfirm).performClick()
        // Confirming without a chosen day adds no marker.
        markers(0)

        calendar = openCalendar(screen.supportFragmentManager.findFragmentByTag("calendar") as CustomCalendar_DialogFragment?)
        waitUntil { todaysCell(calendar)?.dateTv?.text == "1개" }
        turn(calendar, R.id.previous_month, today.minusMonths(1))
        turn(calendar, R.id.next_month, today)
        turn(calendar, R.id.next_month, today.plusMonths(1))
        // Moving away and back leaves the current month's counts and selection working.
        turn(calendar, R.id.previous_month, today)
        todaysCell(calendar)!!.itemView.performClick()
        calendar.findViewById<Button>(R.id.btnConfirm).performClick()

        val marker = markers(1).single()
        assertEquals(LatLng(35.1, 129.2), marker.position)
        // The snippet is the record's REG_DT unchanged.
        assertEquals(record.getString("REG_DT"), marker.snippet)
    }

    @Test
    fun aCalendarPeriodWhoseFetchFailedIsFetchedAgain() {
        // The port is kept so the restarted server answers at the same address; stopping it now
        // makes the dialog's first fetch fail.
        val port = URL(server.address).port
        server.stop()
        val calendar = openCalendar()
        // The month is drawn once the fetch has failed.
        waitUntil { cells(calendar).isNotEmpty() }
        // The new server starts without data, so the record is inserted again and a token from
        // this server is given to the dialog.
        server = BackendServer(port).start()
        insertRecord(server, "dis_1001", "35.1", "129.2")
        (screen.supportFragmentManager.findFragmentByTag("calendar") as CustomCalendar_DialogFragment).token = loginToken(server)

        turn(calendar, R.id.previous_month, LocalDate.now().minusMonths(1))
        // Coming back to the month fetches its period again, this time successfully.
        turn(calendar, R.id.next_month, LocalDate.now())
        waitUntil { todaysCell(calendar)?.dateTv?.text == "1개" }
    }

    @Test
    fun aReceivedAlertSetsTheRowsTimeAndBlinksIt() {
        // LAT and LNG are raw strings and REG_DT has six fractional digits.
        val alert = JSONObject().put("BUOY_ID", "res_2001").put("BUOY_NM", "2호 부이")
            .put("LAT", "35123456780").put("LNG", "128300000000").put("REG_DT", "2026-03-04T05:06:07.123456")
        // Delivered from another thread, as the messaging service does.
        Thread { screen.onFirebaseMessageReceived("distress_alert", alert.toString()) }.start()

        waitUntil { rows()[1].tag == "RED" }
        // The time keeps milliseconds only and is shown in Seoul time; this pattern has a space
        // before the line break.
        assertEquals(kst("2026-03-04T05:06:07.123Z", "yyyy. MM. dd. \na hh:mm:ss"), texts(rows()[1])[3])
        val marker = markers(1).single()
        assertEquals(LatLng(35.205761, 128.5), marker.position)

        // A second alert for a blinking row keeps its one-second rhythm.
        screen.onFirebaseMessageReceived("distress_alert", alert.toString())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("RED", rows()[1].tag)
        // One second later the row is black, so the repeated alert did not extend the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("BLACK", rows()[1].tag)
    }

    @Test
    fun theSessionIsRenewedWhenTheCountdownEnds() {
        val timer = screen.findViewById<TextView>(R.id.loginTimer)
        // Advances past the 30-minute countdown so onFinish starts the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
        waitUntil { AppSession.token != token }

        // After renewal the old token is refused with 401 and the new one accepted with 200.
        assertEquals(401, request(server, "GET", "/devices", token = token).first)
        assertEquals(200, request(server, "GET", "/devices", token = AppSession.token).first)
        // The restarted countdown has replaced "00:00".
        assertNotEquals("00:00", timer.text.toString())
    }
}
