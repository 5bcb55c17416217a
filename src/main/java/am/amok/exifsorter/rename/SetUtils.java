package am.amok.exifsorter.rename;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for sets.
 */
public final class SetUtils {

    private SetUtils() {
        // static helper class
    }

    /**
     * @param values the elements
     * @return a new modifiable set holding the given elements
     */
    public static Set<String> asSet(String... values) {
        // A HashSet, so duplicates collapse and order is not kept; no arguments give an empty set.
        return new HashSet<>(Arrays.asList(values));
    }
}
