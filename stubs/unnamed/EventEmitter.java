/* Stand-in for Flutter's event sink, handed in by the Dart side when it listens. */
package unnamed;

public interface EventEmitter {
    void success(Object event);
}
