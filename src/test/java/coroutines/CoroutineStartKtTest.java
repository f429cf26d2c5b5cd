/*
 * Starts a block with a receiver through startCancellable, using a test dispatcher that either
 * runs blocks inline or throws, and a completion that records each result it is resumed with. On
 * success the block's return must reach the completion once. On a failed dispatch the exception
 * must be delivered to the completion as a failed result and also thrown to the caller as the same
 * object.
 */
package coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineDispatcher;

import org.junit.Test;

public class CoroutineStartKtTest {

    /** Runs dispatched blocks at once, or fails every dispatch. */
    private static CoroutineDispatcher dispatcher(boolean failing) {
        return new CoroutineDispatcher() {
            @Override
            public void dispatch(CoroutineContext context, Runnable block) {
                if (failing) {
                    throw new IllegalStateException("dispatch failed");
                }
                block.run();
            }
        };
    }

    /**
     * The dispatcher itself is passed as the context, since a CoroutineDispatcher is a
     * CoroutineContext element; this is how dispatch reaches the test dispatcher.
     */
    private static Continuation<Object> completion(CoroutineContext context, List<Object> results) {
        return new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return context;
            }

            @Override
            public void resumeWith(Object result) {
                // results receives the raw Result value: the plain value on success, or a failure
                // wrapper that throwOnFailure unpacks.
                results.add(result);
            }
        };
    }

    /**
     * The block returns at once without suspending, so "hi" becomes "hi!".
     */
    private static final Function2<Object, Continuation<? super Object>, Object> GREET = (receiver, continuation) -> receiver + "!";

    @Test
    public void startRunsTheBlockThroughTheDispatcher() {
        List<Object> results = new ArrayList<>();

        CoroutineStartKt.startCancellable(GREET, "hi", completion(dispatcher(false), results), null);

        assertEquals(1, results.size());
        assertEquals("hi!", results.get(0));
    }

    @Test
    public void failedStartResumesCompletionThenRethrows() {
        List<Object> results = new ArrayList<>();

        IllegalStateException thrown = assertThrows(IllegalStateException.class,
                () -> CoroutineStartKt.startCancellable$default(GREET, "hi", completion(dispatcher(true), results), null, 4, null));

        assertEquals(1, results.size());
        // throwOnFailure rethrows the failure held in the recorded Result, which must be the same
        // object the caller caught.
        Throwable delivered = assertThrows(IllegalStateException.class, () -> ResultKt.throwOnFailure(results.get(0)));
        assertSame(thrown, delivered);
    }
}
