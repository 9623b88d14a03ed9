/*
 * Posts a high-priority distress notification with a custom layout from WorkManager. It reads the
 * title, message and messageJson input data that the messaging service packs on Android 12 and
 * later. doWork first makes sure the notification channel exists on Android 8.0+. It then builds a
 * tap intent that opens SigninActivity in a fresh task with autologin and the raw JSON, and posts
 * the notification only if notification permission is granted. The channel ID, the notification ID
 * and the input keys must match what the enqueuing side writes.
 */
package com.example.insert_sql_location.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.example.insert_sql_location.R
import com.example.insert_sql_location.SigninActivity

class BackupWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    companion object {
        private const val CHANNEL_ID = "Backup_Channel"
        /**
         * Fixed ID, so a newer alert replaces the one still on screen instead of stacking beside
         * it.
         */
        private const val NOTIFICATION_ID = 2
        private const val TAG = "remotemessage_backup"
    }

    override fun doWork(): Result {
        // 백그라운드 작업 실행
        // MyFirebaseMessagingService에서 보낸 title, message, messageJson 사용
        Log.d(TAG, "Performing background work")
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 채널이 없으면 생성
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // SDK 레벨 26 (Android 8.0) 이상
            val notificationChannelName = "Backup Notifications"
            val notificationImportance = NotificationManager.IMPORTANCE_HIGH

            // 오디오 속성 설정
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

            // The sound is a bundled raw resource addressed by an android.resource URI; on 8.0+
            // the channel's sound is used, and the builder's setSound only matters below that.
            val soundUri = Uri.parse("android.resource://${applicationContext.packageName}/${R.raw.rescue}")
            val channel = NotificationChannel(CHANNEL_ID, notificationChannelName, notificationImportance).apply {
                description = "Channel for Backup Notifications" // 채널 설명 설정
                setSound(soundUri, audioAttributes) // 알림음 설정
            }
            // Creating a channel whose ID already exists leaves its stored sound and importance as
            // they were, so edits above only apply to a channel not yet created.
            notificationManager.createNotificationChannel(channel) // NotificationManager를 통해 채널 생성
        }
        val title = inputData.getString("title") ?: "Default Title"
        val body = inputData.getString("message") ?: "Default Message"
        // Missing keys fall back to placeholder text and an empty JSON object, so the worker still
        // posts a notification.
        val messageJson = inputData.getString("messageJson") ?: "{}"

        val intent = Intent(applicationContext, SigninActivity::class.java).apply {
            // 새 인텐트 플래그 설정
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("autologin", true)
            putExtra("messageJson", messageJson) // 메시지
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras, so a tap always carries the latest messageJson; FLAG_IMMUTABLE is required for
        // Android 12+ targets.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) // 업데이트 후 변경 불가 설정

        val customLayout = RemoteViews(applicationContext.packageName, R.layout.notification_layout)
        customLayout.setTextViewText(R.id.title, title)
        customLayout.setTextViewText(R.id.message, body)
        val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle()) // DecoratedCustomViewStyle 사용 (기본 레이아웃 포함)
            .setCustomContentView(customLayout) // 커스텀 레이아웃 사용
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setSound(Uri.parse("android.resource://${applicationContext.packageName}/${R.raw.rescue}"))
        // POST_NOTIFICATIONS is a runtime permission on Android 13 and later; when it is denied,
        // the worker reports failure, which WorkManager does not retry, and no alert is shown.
        if (ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED) {
            return Result.failure()
        }
        NotificationManagerCompat.from(applicationContext).notify(NOTIFICATION_ID, builder.build()) // 알림 ID 고유

        return Result.success()
    }
}
