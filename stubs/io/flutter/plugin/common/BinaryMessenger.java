// Stand-in for the Flutter embedding's BinaryMessenger: messages pass as MethodCalls, not as bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the handler of calls that Dart makes on the channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call to Dart on the channel. */
    void send(String channel, MethodCall call);
}
