// Stand-in for the renamed Kotlin Unit singleton: only what this app uses.
package kotlin;

public final class l2 {
    public static final l2 a = new l2();

    private l2() {
    }
}
