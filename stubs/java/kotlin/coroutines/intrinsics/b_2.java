// Stand-in for the renamed Kotlin coroutine intrinsics: only what this app uses (no suspension, no dispatcher here).
package kotlin.coroutines.intrinsics;

import kotlin.coroutines.d_2;
import kotlin.l2;

import v0.l_2;
import v0.p_2;

public final class b_2 {
    private b_2() {
    }

    // A coroutine that, when resumed, runs the block and resumes the completion with what it returns.
    public static <T> d_2<l2> b(l_2<? super d_2<? super T>, ?> block, d_2<? super T> completion) {
        return result -> completion.S(block.invoke(completion));
    }

    public static <R, T> d_2<l2> c(p_2<? super R, ? super d_2<? super T>, ?> block, R receiver, d_2<? super T> completion) {
        return result -> completion.S(block.invoke(receiver, completion));
    }

    // The continuation runs where it is resumed.
    public static <T> d_2<T> d(d_2<T> continuation) {
        return continuation;
    }
}
