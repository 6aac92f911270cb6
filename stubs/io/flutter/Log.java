// Stand-in for the Flutter embedding's Log (no registry serves the embedding): writes to android.util.Log.
package io.flutter;

public final class Log {
    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
