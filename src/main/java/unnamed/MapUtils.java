package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {

    private MapUtils() {}

    /** A map of the pairs, in their order. */
    public static Map<String, Object> mapOfPairs(ValuePair[] pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (ValuePair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

    /** Puts each entry into the private SharedPreferences called name. */
    public static void putPreferences(Context context, String name, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }
}
