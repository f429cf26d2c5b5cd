package coroutines;

import ca.b0_2;
import ca.t_2;
import ca.u_2;

import db.k_2;

import fa.d_2;

import ga.b_2;

import na.l_2;
import na.p_2;

public final class CoroutineStartKt {
    // Resumes the completion with the failure, then rethrows it.
    private static final void resumeAndRethrow(d_2<?> completion, Throwable throwable) {
        try {
            t_2.a_2 companion = t_2.s;
            completion.resumeWith(t_2.b(u_2.a(throwable)));
            // The failure is delivered to completion first and then rethrown, so both the
            // continuation and the caller see it. The catch lets a checked throwable escape
            // without a throws clause.
            throw throwable;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public static final void resumeCancellable(d_2<? super b0_2> continuation, d_2<?> completion) {
        try {
            d_2 c = b_2.c(continuation);
            t_2.a_2 companion = t_2.s;
            k_2.c(c, t_2.b(b0_2.a), null, 2, null);
        }
        catch (Throwable throwable) {
            // Any throwable from resuming reaches completion before it propagates.
            CoroutineStartKt.resumeAndRethrow(completion, throwable);
        }
    }

    public static final <R, T> void startCancellable(p_2<? super R, ? super d_2<? super T>, ? extends Object> block, R receiver,
            d_2<? super T> completion, l_2<? super Throwable, b0_2> onCancellation) {
        try {
            d_2 c = b_2.c(b_2.a(block, receiver, completion));
            t_2.a_2 companion = t_2.s;
            k_2.b(c, t_2.b(b0_2.a), onCancellation);
        }
        catch (Throwable th) {
            CoroutineStartKt.resumeAndRethrow(completion, th);
        }
    }

    public static void startCancellable$default(p_2 block, Object receiver, d_2 completion, l_2 onCancellation, int mask, Object object) {
        // Bit 4 of mask means onCancellation was not given, so it is replaced with null. Other
        // mask bits are ignored.
        int defaults = mask & 4;
        if (defaults != 0) {
            onCancellation = null;
        }
        CoroutineStartKt.startCancellable(block, receiver, completion, onCancellation);
    }

    // Lets a checked throwable pass without being declared.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown unchanged. The
        // return type exists only so callers can write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
