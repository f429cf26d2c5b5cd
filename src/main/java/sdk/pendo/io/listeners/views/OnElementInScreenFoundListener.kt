/*
 * Gets a found element's JSON and a weak, possibly null, view reference.
 */
package sdk.pendo.io.listeners.views

import android.view.View
import java.lang.ref.WeakReference
import org.json.JSONObject

fun interface OnElementInScreenFoundListener {
    fun onViewFound(json: JSONObject, view: WeakReference<View?>)
}
