// Stand-in for a renamed Kotlin function type with two arguments: only what this app uses.
package v0;

public interface p_2<P1, P2, R> {
    R invoke(P1 p1, P2 p2);
}
