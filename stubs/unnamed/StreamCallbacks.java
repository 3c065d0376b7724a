/* Stand-in for Flutter's event channel stream handler. */
package unnamed;

public interface StreamCallbacks {
    void onListen(Object arguments, EventEmitter events);

    void onCancel(Object arguments);
}
