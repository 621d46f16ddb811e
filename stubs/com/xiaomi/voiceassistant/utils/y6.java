/* Stand-in for the assistant app's query origin; a plain field the host sets. */
package com.xiaomi.voiceassistant.utils;

public class y6 {
    public static String lastQueryOrigin;

    public static String getLastQueryOrigin() {
        return lastQueryOrigin;
    }
}
