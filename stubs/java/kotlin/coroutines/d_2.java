// Stand-in for the renamed Kotlin Continuation: only what this app uses (resumeWith).
package kotlin.coroutines;

public interface d_2<T> {
    void S(Object result);
}
