/*
 * Accepts a query key only when it is one of the four names an authorize URL may carry.
 */
package auth;

import java.util.Arrays;
import java.util.function.Predicate;

public final class AllowedKeyFilter implements Predicate {

    @Override
    public final boolean test(Object key) {
        return Arrays.asList("request", "provider", "distribution", "return").contains((String) key);
    }
    
}
