/*
 * Passes app link intents between Android and Flutter over two method channels. registerWith must
 * run before onNewIntent, because it creates the callback channel. The current intent lives in a
 * static field that onNewIntent replaces, so getUniLink always answers with the most recent link.
 * Each new link is also pushed to Dart as "on_new_link".
 */
package brimerio.qzt;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * 用来实现与flutter之间的交互
 */
public class UniLinkMethodChannel implements MethodChannel.MethodCallHandler {

//    MethodChannel的名称
    static String CHANNEL = "uni/link";
    static MethodChannel methodChannel;
    static MethodChannel linkFlutterChannel;
    static MicrosoftSpeechRecognizer recognizer;

    
    /**
     * Shared by every instance and by the static methods. The constructor and onNewIntent both
     * overwrite it.
     */
    private static Intent intent;
    /**
     * 主线程的Handler
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    UniLinkMethodChannel(Intent intent) {
        UniLinkMethodChannel.intent = intent;
    }

    /**
     * 用来与flutter交互
     */
    static void registerWith(FlutterEngine flutterEngine, Intent intent) {
//        创建MethodChannel
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        methodChannel.setMethodCallHandler(new UniLinkMethodChannel(intent));
        //        用于向flutter推送新链接的通道
        linkFlutterChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "unilink_callback_channel");
    }

    static void onNewIntent(Intent intent) {
        UniLinkMethodChannel.intent = intent;
        if (intent != null && intent.getData() != null) {
            // Pushes only when the intent has a data URI, but the stored intent is replaced either
            // way.
            linkFlutterChannel.invokeMethod("on_new_link", intent.getData().toString());
        }
    }

    @Override
    public synchronized void onMethodCall(MethodCall call, MethodChannel.Result result) {
        System.out.println("收到methodChannel 消息：" + call.method);
        if (TextUtils.equals("getUniLink", call.method)) {
            if (intent != null && intent.getData() != null) {
                // 返回当前intent携带的链接
                result.success(intent.getData().toString());
            } else {
                // With no link, Dart receives an error whose code, message and details are all
                // empty strings.
                result.error("", "", "");
            }
        } else {
            result.notImplemented();
        }
    }


}
