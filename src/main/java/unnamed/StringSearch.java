package unnamed;

public final class StringSearch {

    private StringSearch() {}

    public static boolean contains(CharSequence text, CharSequence part) {
        return text.toString().contains(part);
    }
}
