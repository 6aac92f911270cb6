// Stand-in for the Baidu wake-up SDK's InFileStream (no registry serves it): keeps the context.
package com.baidu.aip.asrwakeup3.core.inputstream;

import android.content.Context;

public class InFileStream {
    private static Context context;

    public static void setContext(Context context) {
        InFileStream.context = context;
    }
}
