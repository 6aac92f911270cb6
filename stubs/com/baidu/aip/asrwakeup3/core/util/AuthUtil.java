// Stand-in for the Baidu wake-up SDK's AuthUtil: the engine it would authorise is not rebuilt, so
// the parameters start empty.
package com.baidu.aip.asrwakeup3.core.util;

import java.util.HashMap;
import java.util.Map;

public class AuthUtil {
    public static Map<String, Object> getParam() {
        return new HashMap<>();
    }
}
