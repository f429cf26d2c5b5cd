/*
 * Forwards to android.util.Log; e uses the message as the tag, null details as empty.
 */
package sdk.pendo.io.logging

import android.util.Log

object PendoLogger {

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(throwable: Throwable, message: String, details: String?) {
        Log.e(message, details.orEmpty(), throwable)
    }
}
