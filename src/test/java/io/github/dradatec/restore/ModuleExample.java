/*
 * The start: does the host's part for one process, with inputs from -D properties, e.g.
 * mvn -q test -Dtest=ModuleExample -Dprocess=com.miui.voiceassist
 */
package io.github.dradatec.restore;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.voiceassistant.VoiceService;
import com.xiaomi.voiceassistant.mainui.b1;
import com.xiaomi.voiceassistant.utils.g3;
import com.xiaomi.voiceassistant.utils.y6;
import com.xiaomi.voiceassistant.widget.b2;
import com.xiaomi.voiceassistant.widget.h2;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModuleExample {
    @Test
    public void run() throws Throwable {
        ShadowLog.stream = System.out;
        String process = System.getProperty("process", "com.miui.voiceassist");
        String source = System.getProperty("source", "double_click_full_screen_gesture_line");
        XposedModule module = Host.load(process, process, getClass().getClassLoader());
        if (!"com.miui.voiceassist".equals(process)) {
            return;
        }
        VoiceService service = Host.startVoiceService(module);
        Settings.Secure.putString(service.getContentResolver(), "NavDoubleClick",
                System.getProperty("NavDoubleClick", "VoiceAssistantVoiceInput"));

        g3.needPullUpKeyboard = true;
        System.out.println("isNeedPullUpKeyboard: " + module.call(
                g3.class.getMethod("isNeedPullUpKeyboard", Intent.class), null,
                Host.assist(source)));

        y6.lastQueryOrigin = Intent.ACTION_ASSIST + "&&" + source;
        b1.powerWakeEffectEnabled = true;
        b1 bottomWake = new b1();
        FrameLayout parent = new FrameLayout(service);
        bottomWake.d = new View(service);
        bottomWake.powerWakeView = new View(service);
        parent.addView(bottomWake.d);
        h2 previous = new h2();
        previous.recognizing = true;
        h2 current = new h2();
        current.gone = true;
        module.call(b1.class.getMethod("playAnimForUpdateStatus", h2.class, h2.class,
                boolean.class), bottomWake, previous, current, false);
        System.out.println("PowerWake mode: " + b2.isPowerWakeMode());
        for (int i = 0; i < parent.getChildCount(); i++) {
            System.out.println("child " + i + ": " +
                    (parent.getChildAt(i) == bottomWake.d ? "d" : "PowerWake view"));
        }
    }
}
