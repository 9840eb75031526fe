// Stand-in for androidx.core's notification style under its shortened name (no public counterpart
// with these members): kind 0 is the big-text style, kind 1 the big-picture style, handed on to
// the Android framework's styles.
package notifications

import android.app.Notification
import android.graphics.Bitmap

class NotificationStyle(val kind: Int) {
    var bigText: CharSequence? = null
    var bigPicture: Bitmap? = null

    fun applyTo(builder: Notification.Builder) {
        builder.setStyle(
            if (kind == 1) Notification.BigPictureStyle().bigPicture(bigPicture)
            else Notification.BigTextStyle().bigText(bigText)
        )
    }
}
