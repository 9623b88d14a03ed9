/*
 * Turns raw buoy data into display values and raises distress alerts. Coordinate strings of whole
 * degrees plus scaled minutes become six-decimal degree strings, and UTC timestamps become
 * Korean-local text. Device JSON from NetworkController fills a map that the caller owns, keyed by
 * buoy id. The foreground check picks usage stats or running processes depending on API level.
 * showNotification builds a custom-layout notification that opens SigninActivity with the alert
 * payload, creating the channel on Android O and later before posting.
 */
package com.example.insert_sql_location.controller

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.insert_sql_location.Model.DeviceModel
import com.example.insert_sql_location.R
import com.example.insert_sql_location.SigninActivity
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class Utilitys_distress() {

    /**
     * The builder and the channel created in showNotification must use this same id, or the
     * notification has no channel on Android O and later.
     */
    val CHANNEL_ID = "Seabank_Distress_Alert_Channel"
    val CHANNEL_NAME = "조난 알림이 알람"
    val NOTIFICATION_ID = "Seabank_Distress_Alert_Channel2"


    /**
     * Both values go through the same parser, and String.format uses the default locale. For
     * example, "35123456780" becomes 35.2057613 and is formatted as "35.205761".
     */
    fun parseCoordinate(latStr: String, lngStr: String): Pair<String, String> {
        val lat = parseSingleCoordinate(latStr)
        val lng = parseSingleCoordinate(lngStr)
        val lat_ = "%.6f".format(lat)
        val lng_ = "%.6f".format(lng)

        return Pair(lat_, lng_)
    }

    /**
     * Input is whole degrees followed by minutes scaled by 10^7 in the last nine digits, e.g.
     * "35123456780" -> 35 + 12.345678/60 = 35.2057613; shorter strings are zero-padded so the
     * degree part may be empty.
     */
    private fun parseSingleCoordinate(coord: String): Double {

        // Padding to exactly nine characters ends the recursion. For example, "12345678" becomes
        // "012345678", giving 0 + 1.2345678/60 ≈ 0.0205761.
        if (coord.length < 9) {
            val fix = coord.padStart(9, '0')
            return parseSingleCoordinate(fix)
        }
        val dec = coord.substring(coord.length - 9)
        val int = coord.substring(0, coord.length - 9)
        return int.let { if (it.isEmpty()) "0" else it }.toDouble() + dec.toDouble() / 10_000_000 / 60
    }

    fun convertUtcToKst(utcTime: String): String {
        return try {
            // Fractional seconds are cut to three digits so they match the SSS pattern, and a
            // literal Z is appended. For example, "12:00:00.123456" becomes "12:00:00.123Z". Input
            // with no fractional seconds fails to parse and ends in the catch branch.
            val modifiedTime = utcTime.replace(Regex("(\\.\\d{3})\\d*"), "$1") + "Z"
            val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            utcFormat.timeZone = TimeZone.getTimeZone("UTC")
            val date = utcFormat.parse(modifiedTime)
            // The output contains a line break, and in the Korean locale "a" prints the Korean
            // AM/PM marker.
            val kstFormat = SimpleDateFormat("yyyy. MM. dd. \na hh:mm:ss", Locale.KOREA)
            kstFormat.timeZone = TimeZone.getTimeZone("Asia/Seoul")
            date?.let { kstFormat.format(it) } ?: "Unknown"
        } catch (e: Exception) {
            Log.e("convertUtcToKst", e.toString())
            "unknown"
        }
    }

    suspend fun fetchDevices(context: Context, token: String, networkController: NetworkController, devicesMap: HashMap<String, DeviceModel>) {
        try {
            // A failed request or a non-array response is only logged; devicesMap keeps whatever
            // was added before the failure.
            val devicesArray = networkController.getDevices(context, token)
            for (i in 0 until devicesArray.length()) {
                val item = devicesArray.getJSONObject(i)

                // optString returns "" for a missing key, so entries without a buoy name are
                // skipped.
                val buoyNm = item.optString("BUOY_NM")
                if (buoyNm.isNotEmpty()) {
                    val device = DeviceModel(
                        buoyId = item.optString("BUOY_ID"),
                        serial = item.optString("deviceSN"),
                        buoyName = buoyNm,
                        regDT = item.optString("regDT"),
                        deviceCate = item.optString("DEVICE_CATE"),
                        buoyImg = item.optString("BUOY_IMG"),
                        isView = item.optString("isView"),
                        lastSeen = item.optString("lastSeen")
                    )
                    // A later entry with the same buoy id overwrites an earlier one.
                    devicesMap[device.buoyId.toString()] = device
                    Log.d("device_", device.toString())
                }
            }
            Log.d("devices", devicesMap.toString())
        } catch (e: Exception) {
            Log.e("DeviceFetchError", e.toString())
        }
    }



    fun isAppInForeground(context: Context): Boolean {
        // UsageStatsManager is only used from API 22, so older devices fall back to the process
        // list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return checkWithRunningAppProcesses(context)
        } else {
            val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val currentTime = System.currentTimeMillis()

            // The query covers only the last ten seconds, and it returns no entries when the user
            // has not granted usage access.
            val stats: List<UsageStats>? = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - 1000 * 10, currentTime)
            stats?.let {
                val packageName = context.packageName
                for (usageStats in it) {
                    // Any use in the last ten seconds counts as foreground, so an app that was
                    // just backgrounded still returns true for a short time.
                    if (usageStats.packageName == packageName && usageStats.lastTimeUsed >= currentTime - 1000 * 10) {
                        return true // 앱이 포그라운드 상태
                    }
                }
            }
            return false // 앱이 백그라운드 상태
        }
    }

    fun checkWithRunningAppProcesses(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list is treated as background.
        val processInfos = activityManager.runningAppProcesses ?: return false

        val packageName = context.packageName

        for (processInfo in processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                processInfo.processName == packageName) {
                return true // 앱이 포그라운드 상태
            }
        }
        return false // 앱이 백그라운드 상태
    }


    fun showNotification(context: Context, title: String, message: String, messageJson: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // SigninActivity 연결 Intent 생성
        val intent = Intent(context, SigninActivity::class.java).apply {
            // Clearing the task makes SigninActivity start fresh and receive these extras.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("autologin", true)
            putExtra("messageJson", messageJson)
        }

        // Every call uses request code 0 with FLAG_UPDATE_CURRENT, so the extras of the shared
        // PendingIntent are replaced. Tapping an older notification therefore opens with the
        // latest messageJson.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 커스텀 레이아웃 생성
        val customLayout = RemoteViews(context.packageName, R.layout.notification_layout).apply {
            setTextViewText(R.id.title, title)
            setTextViewText(R.id.message, message)

        }

        var builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground) // 기본 아이콘 설정
            .setStyle(NotificationCompat.DecoratedCustomViewStyle()) // 커스텀 스타일 설정
            .setCustomContentView(customLayout) // 커스텀 레이아웃 설정
            .setContentIntent(pendingIntent) // PendingIntent 설정
            .setPriority(NotificationCompat.PRIORITY_DEFAULT) // 기본 우선순위 설정
            .setAutoCancel(true) // 사용자가 알림을 탭하면 자동 삭제
            .setSound(Uri.parse("android.resource://" + context.packageName + "/" + R.raw.rescue)) // 사용자 사운드 설정

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "Distress Alert Notifications"
            val importance = NotificationManager.IMPORTANCE_DEFAULT // 기본 중요도 설정
            val audioAttributes = android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .build()
            val soundUri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.rescue)

            val channel = NotificationChannel(CHANNEL_ID, channelName, importance).apply {
                description = "Channel for Distress Alert Notifications"
                setSound(soundUri, audioAttributes)
            }
            // Creating a channel that already exists keeps its original sound and importance, so
            // changes here do not reach existing installs.
            notificationManager.createNotificationChannel(channel)
        }

        // The permission request needs context to be an Activity, or the cast throws. The request
        // is asynchronous and does not block the notify call below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        // Permission is not granted, request it
        ActivityCompat.requestPermissions((context as Activity), arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2002)
    }


        // The fixed id 1 means each new alert replaces the previous one instead of stacking.
        NotificationManagerCompat.from(context).notify(1, builder.build())
    }


}
