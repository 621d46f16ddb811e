package io.github.dradatec.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.voiceassistant.mainui.b1;
import com.xiaomi.voiceassistant.utils.y6;
import com.xiaomi.voiceassistant.widget.b2;
import com.xiaomi.voiceassistant.widget.h2;

import io.github.libxposed.api.XposedModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerWakeAnimationTest {
    private static final String XIAO_AI = "com.miui.voiceassist";

    private XposedModule module;
    private final b1 bottomWake = new b1();
    private final h2 previous = new h2();
    private final h2 current = new h2();
    private FrameLayout parent;

    @Before
    public void setUp() throws Throwable {
        module = Host.load(XIAO_AI, XIAO_AI, getClass().getClassLoader());
        Context context = Host.startVoiceService(module);
        Settings.Secure.putString(context.getContentResolver(), "NavDoubleClick",
                "VoiceAssistantVoiceInput");
        y6.lastQueryOrigin = Intent.ACTION_ASSIST + "&&double_click_fullscreen_gesture_line";
        b1.powerWakeEffectEnabled = true;
        b2.setPowerWakeMode(false);
        previous.recognizing = true;
        current.gone = true;
        parent = new FrameLayout(context);
        bottomWake.d = new View(context);
        bottomWake.powerWakeView = new View(context);
        parent.addView(bottomWake.d);
    }

    @Test
    public void startsPowerWakeUnderTheBottomWakeAnimation() throws Throwable {
        play(false);
        assertTrue(b2.isPowerWakeMode());
        assertEquals(2, parent.getChildCount());
        assertSame(bottomWake.powerWakeView, parent.getChildAt(0));
        assertSame(bottomWake.d, parent.getChildAt(1));
        assertTrue(XiaoAiHookTest.messages().contains(
                "PowerWake started under the running bottom wake animation"));
    }

    @Test
    public void doesNotStartWhenAGuardFails() throws Throwable {
        Throwable[] offMain = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                play(false);
            } catch (Throwable error) {
                offMain[0] = error;
            }
        });
        thread.start();
        thread.join();
        assertEquals(null, offMain[0]);
        assertFalse("off the main thread", b2.isPowerWakeMode());
        play(true);
        assertFalse("with the boolean argument true", b2.isPowerWakeMode());
        b2.setPowerWakeMode(true);
        play(false);
        assertEquals("when the mode is already on", 1, parent.getChildCount());
    }

    @Test
    public void failedStartResetsTheMode() throws Throwable {
        bottomWake.powerWakeView = null;
        play(false);
        assertFalse(b2.isPowerWakeMode());
        assertTrue(XiaoAiHookTest.messages().contains(
                "Could not layer PowerWake under the bottom wake animation"));
    }

    private void play(boolean immediate) throws Throwable {
        module.call(b1.class.getMethod("playAnimForUpdateStatus", h2.class, h2.class,
                boolean.class), bottomWake, previous, current, immediate);
    }
}
