// Stand-in for the Baidu wake-up SDK's MyWakeup. The wake-word engine is not rebuilt: heard(word)
// plays "the word was heard", and only engines that are started pass it to their listener.
package com.baidu.aip.asrwakeup3.core.wakeup;

import android.content.Context;

import com.baidu.aip.asrwakeup3.core.wakeup.listener.RecogWakeupListener;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MyWakeup {
    private static final Set<MyWakeup> started = new CopyOnWriteArraySet<>();

    private final RecogWakeupListener listener;

    public MyWakeup(Context context, RecogWakeupListener listener) {
        this.listener = listener;
    }

    public void start(Map<String, Object> params) {
        started.add(this);
    }

    public void stop() {
        started.remove(this);
    }

    public void release() {
        stop();
    }

    /** Every started engine hears the word. */
    public static void heard(String word) {
        for (MyWakeup wakeup : started) {
            wakeup.listener.onSuccess(word);
        }
    }
}
