/*
 * The start: does the host's part for one process, with inputs from -D properties, e.g.
 * mvn -q test -Dtest=ModuleExample -Dprocess=com.miui.voiceassist
 */
package io.github.dradatec.restore;

import android.content.Intent;

import com.xiaomi.voiceassistant.mainui.b1;
import com.xiaomi.voiceassistant.utils.g3;
import com.xiaomi.voiceassistant.utils.y6;
import com.xiaomi.voiceassistant.widget.b2;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModuleExample {
    @Test
    public void run() throws Throwable {
        // Sends log output to standard output so the module's messages appear in the run.
        ShadowLog.stream = System.out;
        String process = System.getProperty("process", "com.miui.voiceassist");
        String source = System.getProperty("source", "double_click_full_screen_gesture_line");
        // The process name also serves as the package name.
        XposedModule module = Host.load(process, process, getClass().getClassLoader());
        // For any other process only loading runs, so only load-time logging shows.
        if (!"com.miui.voiceassist".equals(process)) {
            return;
        }
        Host.startVoiceService(module);
        Host.select(System.getProperty("NavDoubleClick", "VoiceAssistantVoiceInput"));

        // The unhooked gate answers true, so a printed false shows the hook changed it.
        g3.needPullUpKeyboard = true;
        System.out.println("isNeedPullUpKeyboard: " + Host.gate(module, Host.assist(source)));

        // E.g. android.intent.action.ASSIST&&double_click_full_screen_gesture_line with the
        // default source.
        y6.lastQueryOrigin = Intent.ACTION_ASSIST + "&&" + source;
        b1.powerWakeEffectEnabled = true;
        Host.BottomWake scene = new Host.BottomWake();
        scene.play(module, false);
        System.out.println("PowerWake mode: " + b2.isPowerWakeMode());
        // Children print in drawing order, so "PowerWake view" before "d" means it was layered
        // beneath d.
        for (int i = 0; i < scene.parent.getChildCount(); i++) {
            System.out.println("child " + i + ": " +
                    (scene.parent.getChildAt(i) == scene.bottomWake.d ? "d" : "PowerWake view"));
        }
    }
}
