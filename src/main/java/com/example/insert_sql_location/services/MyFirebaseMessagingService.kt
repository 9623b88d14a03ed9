/*
 * Handles incoming FCM data messages and turns distress alerts into local notifications.
 * onMessageReceived reads the data fields title and body, and acts only when title is
 * distress_alert. It parses the buoy name, coordinates and registration time from the JSON body
 * and formats them with Utilitys_distress. It then posts the notification directly if the app is
 * in the foreground, or hands it to startMyForegroundService otherwise. After either path, the
 * static listener receives the raw title and JSON.
 */
package com.example.insert_sql_location.services

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.example.insert_sql_location.controller.Utilitys_distress
import com.example.insert_sql_location.interfaces.OnFirebaseMessageReceivedListener
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val utilitysDistress = Utilitys_distress()

    companion object {
        // Lives in the companion object, so it is shared by every service instance; registering
        // again replaces the previous listener.
        private var messageListener: OnFirebaseMessageReceivedListener? = null
        fun setMessageReceivedListener(listener: OnFirebaseMessageReceivedListener) {
            messageListener = listener
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d("firebase_message",remoteMessage.toString())
        // title : 조난, body : json parsing 데이터
        // Only data-message fields are read; a notification payload's own title is ignored.
        val title = remoteMessage.data["title"] ?: "Default Title"
        // A missing body becomes an empty JSON object, so every optString default below applies.
        val messageJson = remoteMessage.data["body"] ?: "{}"

        if (title == "distress_alert") {

            // distress_alert title시 메시지 내용 파싱하여 작업 수행 (필수)
            val jsonobj = JSONObject(messageJson)
            // A body that is not valid JSON makes the JSONObject constructor throw before any
            // notification is posted.
            val buoy_NM = jsonobj.optString("BUOY_NM", "Unknown Buoy")
            // Missing coordinates default to the string 0 and a missing REG_DT to an empty string,
            // and these go to Utilitys_distress as they are.
            val lat = jsonobj.optString("LAT", "0")
            val lng = jsonobj.optString("LNG", "0")
            val regDT = jsonobj.optString("REG_DT", "")

            val (parsedLat, parsedLng) = utilitysDistress.parseCoordinate(lat, lng)
            val parsedRegDT = utilitysDistress.convertUtcToKst(regDT)
            Log.d("remoteMessage.regDt", "$regDT \n $parsedRegDT")
            val customTitle = "조난 발생 [$buoy_NM]"
            // Example: BUOY_NM A1 gives the title 조난 발생 [A1], and the message shows both parsed
            // coordinates on one line and the converted time on the next.
            val customMessage = "${parsedLat}, ${parsedLng}\n$parsedRegDT"
            // 앱이 Foreground 상태가 아니면 서비스/작업으로 알림 처리
            if (!utilitysDistress.isAppInForeground(this)) {
                Log.d("remoteMessage.data_f", "$customTitle : $customMessage")
                startMyForegroundService(this, customTitle, customMessage, messageJson)
            } else {
                // 앱이 Foreground 상태이면 바로 알림 표시
                Log.d("remoteMessage.data", "$customTitle : $customMessage")
                utilitysDistress.showNotification(this, customTitle, customMessage, messageJson)
            }
            // MessageListener가 설정된 경우 메시지 수신을 알림 (title 및 messageJson 전달)
            messageListener?.onFirebaseMessageReceived(title, messageJson) // 특정 데이터 전달
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // 새로운 FCM 토큰을 전달받았을 때 호출
    }

    /**
     * Chooses the delivery path by SDK level: Android 12+ enqueues a one-time BackupWorker, 8.0 to
     * 11 uses startForegroundService, which requires the service to call startForeground promptly,
     * and older versions use startService. Android 12 limits starting foreground services from the
     * background, and the WorkManager branch does not start one. The keys written here must match
     * those read by BackupWorker and MyForegroundService.
     */
    private fun startMyForegroundService(
        context: Context,
        title: String,
        message: String,
        messageJson: String
    ) {
        // WorkManager 작업을 등록
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val inputData = Data.Builder()
                .putString("title", title)
                .putString("message", message)
                .putString("messageJson", messageJson)
                .build()
            // Each alert enqueues its own request; the shared tag lets all of them be queried or
            // cancelled together.
            val workRequest = OneTimeWorkRequest.Builder(BackupWorker::class.java)
                .addTag("BACKUP_WORKER_TAG") // 태그 추가
                .setInputData(inputData)
                .build()
            WorkManager.getInstance(context).enqueue(workRequest)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 (Oreo) 이상: 서비스를 포그라운드에서 실행
            val serviceIntent = Intent(context, MyForegroundService::class.java).apply {
                putExtra("title", title)
                putExtra("message", message)
                putExtra("messageJson", messageJson)
            }
            context.startForegroundService(serviceIntent)

        } else {
            // Android 8.0 미만: 서비스를 일반적으로 실행
            val serviceIntent = Intent(context, MyForegroundService::class.java).apply {
                putExtra("title", title)
                putExtra("message", message)
                putExtra("messageJson", messageJson)
            }
            context.startService(serviceIntent)
        }
    }
}
