/*
 * Dispatches Dart calls on function/speech that start and stop a headset-button helper and a
 * wake-word manager. Each is held in a static field so that a later stop call finds what a start
 * call made. registerWith must run first: it installs the handler and creates headphoneChannel,
 * the send-only channel the wake-word manager is given. Each known method answers true at once,
 * and any other name answers notImplemented.
 */
package brimerio.qzt;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import brimerio.qzt.wakeup.WakeUpManager;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Handles calls on "function/speech": headset buttons and the wake word. Both report back to Dart
 * on headphoneChannel.
 */
public class FunctionSpeechMethodChannel implements MethodChannel.MethodCallHandler {

    static String CHANNEL = "function/speech";

    static MethodChannel methodChannel;

    static MethodChannel headphoneChannel;

    private final Context context;

    static MediaSessionHelper mediaSessionHelper;

    static WakeUpManager wakeUpManager;

    FunctionSpeechMethodChannel(Context context) {
        this.context = context;
    }

    static void registerWith(FlutterEngine flutterEngine, Context context) {
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        methodChannel.setMethodCallHandler(new FunctionSpeechMethodChannel(context));
        headphoneChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "function_callback_channel");
    }

    @Override
    public synchronized void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (TextUtils.equals("startHeadphone", call.method)) {
            mediaSessionHelper = new MediaSessionHelper(context);
            result.success(true);
        } else if (TextUtils.equals("stopHeadphone", call.method)) {
            // A stop with nothing started still answers true.
            if (mediaSessionHelper != null) {
                mediaSessionHelper.release();
                mediaSessionHelper = null;
            }
            result.success(true);
        } else if (TextUtils.equals("startWakeUp", call.method)) {
            wakeUpManager = new WakeUpManager(context, headphoneChannel);
            // The argument is cast to String, so a non-string argument throws ClassCastException
            // before any answer is given; the tests pass "xiaozhi".
            wakeUpManager.start((String) call.arguments);
            result.success(true);
        } else if (TextUtils.equals("stopWakeUp", call.method)) {
            if (wakeUpManager != null) {
                wakeUpManager.stop();
                wakeUpManager = null;
            }
            result.success(true);
        } else {
            result.notImplemented();
        }
    }
}
