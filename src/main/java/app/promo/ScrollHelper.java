package app.promo;

import androidx.compose.foundation.gestures.ScrollExtensionsKt;
import androidx.compose.foundation.gestures.ScrollableState;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * Runs the suspending ScrollableState.scrollBy in a coroutine for Java callers and returns once
 * the scroll is done.
 */
public class ScrollHelper {

    public static void scrollBy(final ScrollableState state, final float value) {
        try {
            // runBlocking blocks the calling thread until scrollBy finishes. Called on the main
            // thread, it holds that thread for the whole scroll.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> ScrollExtensionsKt.scrollBy(state, value, continuation));
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it. The scroll's result is
            // dropped.
            Thread.currentThread().interrupt();
        }
    }
}
