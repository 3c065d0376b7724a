/* Stand-in for the Flutter engine: it holds only the executor whose messenger carries the channels. */
package unnamed;

public final class EngineHandle {

    public final Executor executor = new Executor();

    /** Stand-in for the Dart executor. */
    public static final class Executor {
        public final Messenger messenger = new Messenger();
    }
}
