/* Stand-in for Flutter's method call: its method name and its map of arguments. */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {

    public final String method;
    /**
     * Flutter exposes arguments as a public Object field.
     */
    private final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument of that name, or null where the call has none. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
