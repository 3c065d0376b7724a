/*
 * Stand-in for Flutter's binary messenger, routing in process: each channel name goes to the
 * handler set on it. The Dart side calls invoke, listen and cancel.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class Messenger {

    private final Map<String, CallChannel.Handler> callHandlers = new HashMap<>();
    private final Map<String, StreamCallbacks> streamHandlers = new HashMap<>();

    void setCallHandler(String name, CallChannel.Handler handler) {
        callHandlers.put(name, handler);
    }

    void setStreamHandler(String name, StreamCallbacks handler) {
        streamHandlers.put(name, handler);
    }

    /** A Dart-side method call; the reply comes back through result. */
    public void invoke(String channel, String method, Map<String, Object> arguments, CallResult result) {
        CallChannel.Handler handler = callHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new ChannelCall(method, arguments), result);
        }
    }

    /** The Dart side starts listening on an event channel. */
    public void listen(String channel, Object arguments, EventEmitter events) {
        StreamCallbacks handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, events);
        }
    }

    /** The Dart side cancels its subscription. */
    public void cancel(String channel, Object arguments) {
        StreamCallbacks handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }
}
