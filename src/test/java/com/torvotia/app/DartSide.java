/*
 * Acts as the Dart end of MainActivity's channels in tests: it reaches the messenger through the
 * activity's engine, sends a method call and captures whichever Result callback the handler fires.
 * The capture works only because the messenger runs handlers synchronously, so the reply is
 * already set when invoke returns.
 */
package com.torvotia.app;

import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side: calls MainActivity's channels through the engine's messenger. */
final class DartSide {

    /** The reply of a method that the channel does not implement. */
    static final Object NOT_IMPLEMENTED = new Object() {
        // Gives printed replies, as in AppStart, readable text instead of an object hash.
        @Override
        public String toString() {
            return "not implemented";
        }
    };

    private DartSide() {}

    static BinaryMessenger messenger(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Sends the call and returns what the handler answered. */
    static Object call(MainActivity activity, String channel, String method, Map<String, Object> arguments) {
        // A one-slot array, because the anonymous Result can only capture effectively final
        // locals; a handler that answers later, or never, leaves null here, the same as
        // success(null).
        Object[] reply = new Object[1];
        messenger(activity).invoke(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        return reply[0];
    }
}
