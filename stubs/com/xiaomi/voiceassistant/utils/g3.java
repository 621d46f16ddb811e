/* Stand-in for the assistant app's keyboard gate; its answer is a plain field the host sets. */
package com.xiaomi.voiceassistant.utils;

import android.content.Intent;

public class g3 {
    public static boolean needPullUpKeyboard;

    public static boolean isNeedPullUpKeyboard(Intent intent) {
        return needPullUpKeyboard;
    }
}
