/*
 * Stand-in for the assistant app's bottom wake animation: d is the running animation view, and a1
 * adds powerWakeView beside it in d's parent (a null powerWakeView makes it throw).
 */
package com.xiaomi.voiceassistant.mainui;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.voiceassistant.widget.h2;

public class b1 {
    public static boolean powerWakeEffectEnabled;
    public View d;
    public View powerWakeView;

    public static boolean isPowerWakeEffectEnabled() {
        return powerWakeEffectEnabled;
    }

    public void playAnimForUpdateStatus(h2 previous, h2 current, boolean immediate) {
    }

    void a1() {
        ((ViewGroup) d.getParent()).addView(powerWakeView);
    }
}
