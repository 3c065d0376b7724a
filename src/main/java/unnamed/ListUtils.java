package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ListUtils {

    private ListUtils() {}

    /** An unmodifiable list of the elements, in order. */
    public static <T> List<T> listOf(T[] elements) {
        return Collections.unmodifiableList(Arrays.asList(elements.clone()));
    }
}
