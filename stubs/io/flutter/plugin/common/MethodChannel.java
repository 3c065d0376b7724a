/* Stand-in for Flutter's method channel. */
package io.flutter.plugin.common;

public final class MethodChannel {

    /** Answers the method calls that arrive on the channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one method call, handed in by the Dart side. */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }
}
