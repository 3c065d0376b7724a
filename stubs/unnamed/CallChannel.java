/* Stand-in for Flutter's method channel. */
package unnamed;

public final class CallChannel {

    /** Answers the method calls that arrive on the channel. */
    public interface Handler {
        void onMethodCall(ChannelCall call, CallResult result);
    }

    private final Messenger messenger;
    private final String name;

    public CallChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setCallHandler(Handler handler) {
        messenger.setCallHandler(name, handler);
    }
}
