package com.example.insert_sql_location.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.example.insert_sql_location.R

// Foreground 서비스를 정의
// Manifest에 정의 필요
class MyForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        // Started only, never bound.
        return null // 바인딩이 필요 없으므로 null을 반환
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // FCM 메시지에서 전달받은 데이터 추출
        val title = intent?.getStringExtra("title") ?: "Default Title"
        val message = intent?.getStringExtra("message") ?: "Default Message"
        Log.d("remoteMessage.data_f2", "$title : $message")

        // Foreground 서비스를 시작하고 알림을 표시
        startForeground(1, createNotification(title, message))

        // START_NOT_STICKY: 시스템이 서비스를 종료한 후 재시작하지 않음
        return Service.START_NOT_STICKY
    }

    private fun createNotification(title: String, message: String): Notification {
        // 알림 채널 ID (필요한 경우 채널을 생성해야 합니다)
        val channelId = "Seabank_Distress_Alert_Channel"

        // Android 8.0 (Oreo) 이상에서는 채널이 필요합니다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                channelId,
                "Distress Alert", // 채널 이름
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.description = "High priority channel for distress alerts"
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Must run before build is posted on API 26+, or the notification is not shown.
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // 알림 빌더를 생성하고 내용 설정
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_launcher_foreground) // 작은 아이콘 설정
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // The notification has no content intent, so tapping it opens nothing.
        return notificationBuilder.build()
    }
}
