package app.promo

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollBy
import kotlinx.coroutines.runBlocking

/**
 * Runs the suspending ScrollableState.scrollBy for Java callers; returns once the scroll is done.
 */
object ScrollHelper {
    @JvmStatic
    fun scrollBy(state: ScrollableState, value: Float) {
        runBlocking { state.scrollBy(value) }
    }
}
