/*
 * Starts or resumes a coroutine through its context's interceptor with cancellable dispatch. If
 * anything throws during that start, the failure is first delivered to the completion continuation
 * and then rethrown. resumeCancellable resumes an existing continuation with Unit.
 * startCancellable first builds a not-yet-started coroutine from a block and its receiver, then
 * resumes it the same way with an optional cancellation callback. Both send failures through
 * resumeAndRethrow, whose throw is rerouted through sneakyThrow so that any Throwable leaves
 * without a throws clause.
 */
package coroutines;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CoroutineStartKt {
    // Resumes the completion with the failure, then rethrows it.
    private static final void resumeAndRethrow(Continuation<?> completion, Throwable throwable) {
        try {
            Result.Companion companion = Result.Companion;
            // The completion receives the failure before the throw, so whoever waits on it sees
            // the error even though the exception also propagates.
            completion.resumeWith(ResultKt.createFailure(throwable));
            throw throwable;
        } catch (Throwable undeclared) {
            // The throw just above lands here with the same object; passing it through the generic
            // cast lets a checked Throwable escape undeclared.
            throw sneakyThrow(undeclared);
        }
    }

    public static final void resumeCancellable(Continuation<? super Unit> continuation, Continuation<?> completion) {
        try {
            // Interception wraps the continuation so that resuming runs on the dispatcher from its
            // context instead of on the caller's thread.
            Continuation c = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            // Passing null here means no callback runs if the coroutine is cancelled before it
            // resumes.
            DispatchedContinuationKt.resumeCancellableWith(c, Unit.INSTANCE, null);
        }
        catch (Throwable throwable) {
            CoroutineStartKt.resumeAndRethrow(completion, throwable);
        }
    }

    public static final <R, T> void startCancellable(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver,
            Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
        try {
            // The coroutine is created with the receiver and completion but not started; the
            // resume below is what starts it.
            Continuation c = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(c, Unit.INSTANCE, onCancellation);
        }
        catch (Throwable th) {
            CoroutineStartKt.resumeAndRethrow(completion, th);
        }
    }

    /**
     * When bit value 4 of mask is set, onCancellation is replaced with null before delegating. For
     * example, mask 4 discards a passed callback, while mask 0 keeps it. The trailing Object
     * parameter is not read.
     */
    public static void startCancellable$default(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object object) {
        int defaults = mask & 4;
        if (defaults != 0) {
            onCancellation = null;
        }
        CoroutineStartKt.startCancellable(block, receiver, completion, onCancellation);
    }

    // Lets a checked throwable pass without being declared.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
