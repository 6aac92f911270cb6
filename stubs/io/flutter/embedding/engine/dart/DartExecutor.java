// Stand-in for the Flutter embedding's DartExecutor, with the Dart side in place of a Dart VM:
// it keeps the handler set on each channel, lets a caller invoke a method on a channel as Dart
// would, and keeps in order each call sent to Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<Map.Entry<String, MethodCall>> sentToDart = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        // Returns itself here; Flutter's DartExecutor returns a separate messenger that forwards
        // to it.
        return this;
    }

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public synchronized void send(String channel, MethodCall call) {
        sentToDart.add(new AbstractMap.SimpleImmutableEntry<>(channel, call));
    }

    /** Dart's side: invokes a method on a channel; a channel with no handler answers notImplemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            result.notImplemented();
        } else {
            // The handler runs on the caller's thread here, whereas Flutter delivers Dart calls on
            // the platform thread.
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Dart's side: the calls sent to Dart so far, each with its channel name, in order. */
    public synchronized List<Map.Entry<String, MethodCall>> getSentToDart() {
        return new ArrayList<>(sentToDart);
    }
}
