/* Stand-in for Flutter's method call: its method name and its map of arguments. */
package unnamed;

import java.util.Map;

public final class ChannelCall {

    public final String method;
    private final Map<String, Object> arguments;

    public ChannelCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument of that name, or null where the call has none. */
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
