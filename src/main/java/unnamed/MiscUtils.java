/*
 * Blank-string tests; trim strips every leading and trailing char up to a space, so "\t \n" counts
 * as blank.
 */
package unnamed;

public final class MiscUtils {

    private MiscUtils() {}

    /** Null, empty or whitespace only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
