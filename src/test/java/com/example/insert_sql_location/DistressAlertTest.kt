/*
 * Follows a pushed distress alert through MyFirebaseMessagingService, which is started with the
 * push as its intent. With a recent usage-stats entry the app counts as in front and the service
 * posts the notification itself; without one the notification comes from BackupWorker. Either way
 * the registered listener receives the title and raw alert. The notifications are checked by
 * channel and by the title and message in their custom view. Further tests cover Utilitys_distress
 * conversions, BackupWorker without the notification permission and MyForegroundService's
 * notification.
 */
package com.example.insert_sql_location

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView

import androidx.startup.AppInitializer
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer

import com.example.insert_sql_location.controller.Utilitys_distress
import com.example.insert_sql_location.interfaces.OnFirebaseMessageReceivedListener
import com.example.insert_sql_location.services.BackupWorker
import com.example.insert_sql_location.services.MyFirebaseMessagingService
import com.example.insert_sql_location.services.MyForegroundService

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(RobolectricTestRunner::class)
class DistressAlertTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The raw alert as pushed, with coordinates in the same form the screen tests use.
     */
    private val alert = JSONObject().put("BUOY_ID", "dis_1001").put("BUOY_NM", "1호 부이")
        .put("LAT", "35123456780").put("LNG", "128300000000").put("REG_DT", "2026-03-04T05:06:07.123456").toString()
    /**
     * The notification's title puts the buoy name in brackets; the message holds both coordinates
     * with six decimals, then the Seoul time of REG_DT.
     */
    private val alertTexts = listOf("조난 발생 [1호 부이]", "35.205761, 128.500000\n2026. 03. 04. \n오후 02:06:07")
    /**
     * Collects every (title, message) pair handed to the listener.
     */
    private val received = mutableListOf<Pair<String, String>>()

    @Before
    fun setUp() {
        // Notifications can be posted only with this permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The host's part at start: androidx.startup brings WorkManager up in the app's own process.
        app.applicationInfo.processName = app.packageName
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        // Takes the screen's place as the listener so deliveries can be counted.
        MyFirebaseMessagingService.setMessageReceivedListener(object : OnFirebaseMessageReceivedListener {
            override fun onFirebaseMessageReceived(title: String, message: String) {
                received.add(title to message)
            }
        })
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun texts(notification: Notification): List<String> {
        // The notification uses a custom view; it is inflated to read its title and message
        // fields.
        val view = notification.contentView.apply(app, FrameLayout(app))
        return listOf(R.id.title, R.id.message).map { view.findViewById<TextView>(it).text.toString() }
    }

    /** Delivers a push the way the messaging stand-in does: as the service's start intent. */
    private fun push(title: String) {
        val intent = Intent(app, MyFirebaseMessagingService::class.java)
            .setAction("com.google.firebase.MESSAGING_EVENT").putExtra("title", title).putExtra("body", alert)
        // Flags 0 and start id 1.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1).get()
        // The service stops itself once it has handled the push.
        waitUntil { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun anAlertWhileTheAppIsInFrontIsNotifiedAtOnceAndHandedToTheScreen() {
        val now = System.currentTimeMillis()
        // An entry last used one second ago marks the app as in front.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(app.packageName)
                .setFirstTimeStamp(now - 5000).setLastTimeStamp(now - 1000).setLastTimeUsed(now - 1000).build())

        push("distress_alert")

        val notification = notifications().single()
        // Notified directly on the alert channel rather than through the worker.
        assertEquals("Seabank_Distress_Alert_Channel", notification.channelId)
        assertEquals(alertTexts, texts(notification))
        // Tapping opens SigninActivity with autologin and the alert JSON under messageJson, the
        // extra Index_mapView reads at start.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SigninActivity::class.java.name, tap.component?.className)
        assertTrue(tap.getBooleanExtra("autologin", false))
        assertEquals(alert, tap.getStringExtra("messageJson"))
        assertEquals(listOf("distress_alert" to alert), received)
    }

    @Test
    fun anAlertInTheBackgroundIsNotifiedThroughTheBackupWorker() {
        // No usage stats are added, so the app is in the background.
        push("distress_alert")

        // The worker runs asynchronously, so the notification appears later.
        waitUntil { notifications().isNotEmpty() }
        val notification = notifications().single()
        assertEquals("Backup_Channel", notification.channelId)
        assertEquals(alertTexts, texts(notification))
        // The listener is called in the background case too.
        assertEquals(listOf("distress_alert" to alert), received)
    }

    @Test
    fun rawCoordinatesAndAlertTimesAreConverted() {
        val utilities = Utilitys_distress()

        assertEquals("0.205761" to "0.000500", utilities.parseCoordinate("123456780", "300000"))
        // 09:00 UTC is 18:00 in Seoul, shown as 오후 06:00:00.
        assertEquals("2026. 12. 31. \n오후 06:00:00", utilities.convertUtcToKst("2026-12-31T09:00:00.000"))
        // An input ending in "Z" is not accepted and yields "unknown".
        assertEquals("unknown", utilities.convertUtcToKst("2026-12-31T09:00:00Z"))
    }

    @Test
    fun otherTitlesAreDropped() {
        // Any title other than "distress_alert" produces neither a notification nor a listener
        // call.
        push("weather")

        assertTrue(notifications().isEmpty())
        assertTrue(received.isEmpty())
    }

    @Test
    fun theBackupWorkerFailsWithoutTheNotificationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The worker reads its title and message from these input keys.
        val input = Data.Builder().putString("title", alertTexts[0]).putString("message", alertTexts[1]).build()
        val request = OneTimeWorkRequest.Builder(BackupWorker::class.java).setInputData(input).build()
        val workManager = WorkManager.getInstance(app)

        workManager.enqueue(request)

        waitUntil { workManager.getWorkInfoById(request.id).get()?.state?.isFinished == true }
        // Without the permission the work ends FAILED and posts nothing.
        assertEquals(WorkInfo.State.FAILED, workManager.getWorkInfoById(request.id).get()?.state)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun theForegroundServiceRunsWithTheAlertsNotification() {
        val intent = Intent(app, MyForegroundService::class.java)
            .putExtra("title", alertTexts[0]).putExtra("message", alertTexts[1])

        val service = Robolectric.buildService(MyForegroundService::class.java, intent).create().startCommand(0, 1).get()

        // The notification given to startForeground carries the intent's title and message as its
        // extras.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(alertTexts[0], notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(alertTexts[1], notification.extras.getString(Notification.EXTRA_TEXT))
    }
}
