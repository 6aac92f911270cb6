// Stand-in for the Baidu wake-up SDK's RecogWakeupListener: a heard word goes to the handler as a
// message whose obj is the word.
package com.baidu.aip.asrwakeup3.core.wakeup.listener;

import android.os.Handler;

public class RecogWakeupListener {
    private final Handler handler;

    public RecogWakeupListener(Handler handler) {
        this.handler = handler;
    }

    public void onSuccess(String word) {
        handler.sendMessage(handler.obtainMessage(0, word));
    }
}
