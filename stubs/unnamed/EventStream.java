/* Stand-in for Flutter's event channel. */
package unnamed;

public final class EventStream {

    private final Messenger messenger;
    private final String name;

    public EventStream(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamCallbacks handler) {
        messenger.setStreamHandler(name, handler);
    }
}
