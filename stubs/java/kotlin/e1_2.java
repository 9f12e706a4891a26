// Stand-in for the renamed Kotlin Result helpers: only what this app uses.
package kotlin;

public final class e1_2 {
    private e1_2() {
    }

    public static Object a(Throwable exception) {
        return new d1_2.Failure(exception);
    }
}
