/*
 * Downloads the image URL with 10-second connect and read timeouts and decodes it. If that works,
 * it sets the picture as both large icon and big picture on the same builder, then notifies under
 * the same id so the shown notification is replaced.
 */
package images

import android.app.NotificationManager
import android.graphics.BitmapFactory
import android.util.Log
import notifications.NotificationBuilder
import notifications.NotificationStyle
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches a push's picture off the main thread and posts the notification again under the same
 * id with it. When the fetch or decode fails the notification already shown stays as it was.
 */
class NotificationImageTask(
    private val imageUrl: String,
    private val builder: NotificationBuilder,
    private val manager: NotificationManager,
    private val notificationId: Int
) : Runnable {

    override fun run() {
        try {
            val connection = URL(imageUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            val bitmap = try {
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                // The connection is closed even when decoding throws; that exception then lands in
                // the outer catch.
                connection.disconnect()
            }
            // decodeStream returns null, without throwing, for data it cannot decode.
            if (bitmap == null) {
                Log.w("FCM", "Image could not be decoded: $imageUrl")
                return
            }
            builder.largeIcon = bitmap
            builder.setStyle(NotificationStyle(1).apply { bigPicture = bitmap })
            manager.notify(notificationId, builder.build())
        } catch (e: Exception) {
            Log.w("FCM", "Image fetch failed: $imageUrl: $e")
        }
    }
}
