/* Stand-in for Flutter's Dart executor: it hands out the messenger that carries the channels. */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Flutter's DartExecutor is itself a BinaryMessenger; this one only hands one out.
 */
public final class DartExecutor {

    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
