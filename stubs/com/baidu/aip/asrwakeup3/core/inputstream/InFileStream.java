// Stand-in for the Baidu wake-up SDK's InFileStream (no registry serves it): the engine that would
// read files through the context is not rebuilt, so nothing keeps it.
package com.baidu.aip.asrwakeup3.core.inputstream;

import android.content.Context;

public class InFileStream {
    public static void setContext(Context context) {
    }
}
