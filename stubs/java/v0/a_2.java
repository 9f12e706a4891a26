// Stand-in for a renamed Kotlin function type with no argument: only what this app uses.
package v0;

public interface a_2<R> {
    R p();
}
