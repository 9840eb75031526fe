// Stand-in for Firebase Messaging's service (no registry here serves Firebase Messaging): like the
// real one it takes the MESSAGING_EVENT and NEW_TOKEN intents the system sends and hands each on
// to the matching callback, a push to onMessageReceived. The real service does this on a worker
// thread; here it is done within onStartCommand.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * All five callbacks are abstract here, whereas Firebase's service gives them empty bodies; and a
 * push whose google.message_id was seen before is handed on again here, where Firebase drops it as
 * a duplicate.
 */
abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        when (intent?.action) {
            "com.google.firebase.messaging.NEW_TOKEN" -> onNewToken(extras?.getString("token") ?: "")
            "com.google.firebase.MESSAGING_EVENT" -> {
                val msgId = extras?.getString("google.message_id") ?: ""
                when (extras?.getString("message_type") ?: "gcm") {
                    "gcm" -> onMessageReceived(RemoteMessage(extras ?: android.os.Bundle()))
                    "deleted_messages" -> onDeletedMessages()
                    "send_event" -> onMessageSent(msgId)
                    "send_error" -> onSendError(msgId, Exception(extras?.getString("error")))
                }
            }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    abstract fun onMessageReceived(message: RemoteMessage)

    abstract fun onDeletedMessages()

    abstract fun onMessageSent(msgId: String)

    abstract fun onNewToken(token: String)

    abstract fun onSendError(msgId: String, exception: Exception)
}
