// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: firebase-messaging is not served
// in any version. A push arrives as an intent whose string extras are the message's data; the service
// hands it to onMessageReceived on a background thread, as the real library does.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.Executors

abstract class FirebaseMessagingService : Service() {

    private val executor = Executors.newSingleThreadExecutor()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        // Every string extra becomes data here; real Firebase leaves out its reserved keys.
        val data = extras?.keySet()?.mapNotNull { key -> extras.getString(key)?.let { key to it } }?.toMap()
        executor.execute {
            onMessageReceived(RemoteMessage(data ?: emptyMap()))
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}
