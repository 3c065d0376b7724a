/*
 * Stand-in for Flutter's binary messenger, routing in process: each channel name goes to the
 * handler set on it. The Dart side calls invoke, listen and cancel.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's BinaryMessenger is an interface carrying encoded ByteBuffers; this class passes
 * objects unencoded and calls handlers synchronously on the caller's thread.
 */
public final class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> callHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String name, MethodChannel.MethodCallHandler handler) {
        callHandlers.put(name, handler);
    }

    void setStreamHandler(String name, EventChannel.StreamHandler handler) {
        streamHandlers.put(name, handler);
    }

    /** A Dart-side method call; the reply comes back through result. */
    public void invoke(String channel, String method, Map<String, Object> arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = callHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The Dart side starts listening on an event channel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, events);
        }
    }

    /** The Dart side cancels its subscription. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }
}
