/*
 * Bridges a wake-word detector to Flutter. Messages that reach the main-thread handler are
 * forwarded over the method channel as a wakeupSuccess call, carrying the message object's text
 * under "content" when there is one. start points the detector at a keyword file in assets and
 * begins listening. stop and release pass straight through to the detector.
 */
package brimerio.qzt.wakeup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.aip.asrwakeup3.core.inputstream.InFileStream;
import com.baidu.aip.asrwakeup3.core.util.AuthUtil;
import com.baidu.aip.asrwakeup3.core.wakeup.MyWakeup;
import com.baidu.aip.asrwakeup3.core.wakeup.listener.RecogWakeupListener;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class WakeUpManager {
    protected MyWakeup myWakeup;
    protected Handler handler;

    public WakeUpManager(Context context, MethodChannel flutterChannel) {
        InFileStream.setContext(context);
        // Bound to the main looper so that invokeMethod runs on the platform thread, which Flutter
        // method channels require.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Map<String, Object> map = new HashMap<>();
                if (msg.obj != null) {
                    map.put("content", msg.obj.toString());
                }
                // Still sent when msg.obj is null, just with an empty map.
                flutterChannel.invokeMethod("wakeupSuccess", map);
            }
        };
        RecogWakeupListener listener = new RecogWakeupListener(handler);
        myWakeup = new MyWakeup(context, listener);
    }

    public void start(String keyString) {
        Map<String, Object> params = AuthUtil.getParam();
        String strSamplePath = "assets:///" + keyString + ".bin";
        params.put("kws-file", strSamplePath);
        myWakeup.start(params);
    }

    public void stop() {
        myWakeup.stop();
    }

    protected void release() {
        myWakeup.release();
    }

}
