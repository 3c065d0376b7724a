package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class ByteArrayUtils {

    private ByteArrayUtils() {}

    /** Joins every byte with the separator, each through transform (Byte boxed) where given. */
    public static String joinToString(byte[] bytes, CharSequence separator,
            Function<Object, CharSequence> transform, int defaultsMask) {
        List<Byte> boxed = new ArrayList<>(bytes.length);
        for (byte b : bytes) boxed.add(b);
        return IterableUtils.joinToString(boxed, separator, null, null, transform, defaultsMask);
    }
}
