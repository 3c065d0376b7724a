/*
 * Writes string pairs into a private SharedPreferences file through one editor, so all the pairs
 * are applied together.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class MapUtils {

    private MapUtils() {}

    /** Puts each entry into the private SharedPreferences called name. */
    public static void putPreferences(Context context, String name, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read straight after sees the values.
        editor.apply();
    }
}
