// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the messaging host can't be had here):
// turns the intents Android delivers into the calls the app overrides, c for a message and d for a new token.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import x6.o_2

open class FirebaseMessagingService : Service() {
    open fun c(remoteMessage: o_2) {}

    open fun d(token: String) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.google.firebase.MESSAGING_EVENT" -> c(o_2(intent.extras ?: Bundle()))
            "com.google.firebase.messaging.NEW_TOKEN" -> intent.getStringExtra("token")?.let { d(it) }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
