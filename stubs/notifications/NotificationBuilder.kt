// Stand-in for androidx.core's notification builder under its shortened name (no public
// counterpart with these members): it keeps what callers set and hands it on to the Android
// framework's Notification.Builder when built.
package notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Build

class NotificationBuilder(val context: Context, val channelId: String) {
    /**
     * androidx's setContentTitle and setContentText cut long text themselves, but these fields
     * keep it whole unless a caller passes it through limitLength.
     */
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var contentIntent: PendingIntent? = null
    var priority: Int = 0
    var largeIcon: Bitmap? = null

    /** Holds the small icon and the flags until build, as androidx's builder does. */
    val notification = Notification()

    private var style: NotificationStyle? = null

    fun setFlag(flag: Int, on: Boolean) {
        notification.flags = if (on) notification.flags or flag else notification.flags and flag.inv()
    }

    fun setStyle(style: NotificationStyle) {
        this.style = style
    }

    @Suppress("DEPRECATION")
    fun build(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            Notification.Builder(context)
        }
        builder.setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setPriority(priority)
            .setLargeIcon(largeIcon)
        style?.applyTo(builder)
        return builder.build().also { it.flags = it.flags or notification.flags }
    }

    companion object {
        private const val MAX_LENGTH = 5 * 1024

        /** Cuts very long text, as androidx does, so a notification never carries more than 5 KB of it. */
        @JvmStatic
        fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_LENGTH) text.subSequence(0, MAX_LENGTH) else text
    }
}
