/* Stand-in for Flutter's method call result, handed in by the Dart side. */
package unnamed;

public interface CallResult {
    void success(Object result);

    void notImplemented();
}
