/* Stand-in for the assistant app's PowerWake mode flag. */
package com.xiaomi.voiceassistant.widget;

public class b2 {
    private static boolean powerWakeMode;

    public static boolean isPowerWakeMode() {
        return powerWakeMode;
    }

    public static void setPowerWakeMode(boolean enabled) {
        powerWakeMode = enabled;
    }
}
