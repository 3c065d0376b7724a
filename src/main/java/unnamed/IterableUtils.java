package unnamed;

import java.util.function.Function;

public final class IterableUtils {

    private IterableUtils() {}

    /**
     * Joins the items with the separator. A null prefix, postfix or transform means none.
     * defaultsMask only marks which arguments the caller left at their defaults; it is no limit.
     */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function<Object, CharSequence> transform, int defaultsMask) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) sb.append(prefix);
        boolean first = true;
        for (Object item : items) {
            if (!first) sb.append(separator);
            first = false;
            sb.append(transform != null ? transform.apply(item) : String.valueOf(item));
        }
        if (postfix != null) sb.append(postfix);
        return sb.toString();
    }
}
