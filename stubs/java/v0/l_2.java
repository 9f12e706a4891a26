// Stand-in for a renamed Kotlin function type with one argument: only what this app uses.
package v0;

public interface l_2<P1, R> {
    R invoke(P1 p1);
}
