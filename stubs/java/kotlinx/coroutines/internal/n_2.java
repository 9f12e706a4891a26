// Stand-in for the renamed kotlinx.coroutines resume helpers: resumes in place (no dispatcher, no cancellation here).
package kotlinx.coroutines.internal;

import kotlin.coroutines.d_2;

import v0.l_2;

public final class n_2 {
    private n_2() {
    }

    public static <T> void f(d_2<? super T> continuation, Object result, l_2<? super Throwable, ?> onCancellation) {
        continuation.S(result);
    }

    public static void g(d_2 continuation, Object result, l_2 onCancellation, int mask, Object unused) {
        if ((mask & 2) != 0) {
            onCancellation = null;
        }
        f(continuation, result, onCancellation);
    }
}
