// Stand-in for the renamed Kotlin Result: a result is its value itself, or a Failure holding the exception.
package kotlin;

public final class d1_2 {
    public static final a_2 l = new a_2();

    private d1_2() {
    }

    public static Object b(Object value) {
        return value;
    }

    public static final class a_2 {
        private a_2() {
        }
    }

    public static final class Failure {
        public final Throwable exception;

        Failure(Throwable exception) {
            this.exception = exception;
        }
    }
}
