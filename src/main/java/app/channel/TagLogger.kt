/*
 * Logs at error level with the throwable when one is given, otherwise at debug level.
 */
package app.channel

import android.util.Log

object TagLogger {

    operator fun invoke(tag: String, message: String, throwable: Throwable?) {
        if (throwable != null) {
            Log.e(tag, message, throwable)
        } else {
            Log.d(tag, message)
        }
    }
}
