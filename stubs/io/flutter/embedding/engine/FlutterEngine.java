/* Stand-in for the Flutter engine: it holds only the Dart executor whose messenger carries the channels. */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Flutter's FlutterEngine requires a Context to construct; this one takes none.
 */
public final class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
