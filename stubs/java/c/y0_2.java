// Stand-in for a renamed androidx.annotation marker (restricted scope): only what this app uses.
package c;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface y0_2 {
    a_2[] value();

    enum a_2 {
        LIBRARY,
        LIBRARY_GROUP_PREFIX
    }
}
