/*
 * Checks that, with the double tap set to voice input, the module's hook on
 * playAnimForUpdateStatus turns the PowerWake mode on and layers the PowerWake view beneath the
 * bottom wake view d. It also checks that the hook leaves things alone when a guard fails, and
 * turns the mode back off when layering throws. Each test gets a fresh scene from the field
 * initializer, and setUp loads the module, starts the service and resets the static flags the
 * stubs read.
 */
package io.github.dradatec.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.xiaomi.voiceassistant.mainui.b1;
import com.xiaomi.voiceassistant.utils.y6;
import com.xiaomi.voiceassistant.widget.b2;

import io.github.libxposed.api.XposedModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerWakeAnimationTest {
    private static final String XIAO_AI = "com.miui.voiceassist";

    private XposedModule module;
    /**
     * JUnit builds a new test instance for each test, so every test starts with a parent that
     * holds only d.
     */
    private final Host.BottomWake scene = new Host.BottomWake();

    @Before
    public void setUp() throws Throwable {
        module = Host.load(XIAO_AI, XIAO_AI, getClass().getClassLoader());
        Host.startVoiceService(module);
        Host.select("VoiceAssistantVoiceInput");
        // The origin joins the intent action and the start source with "&&", the same form
        // ModuleExample builds.
        y6.lastQueryOrigin = Intent.ACTION_ASSIST + "&&double_click_fullscreen_gesture_line";
        b1.powerWakeEffectEnabled = true;
        // The mode starts off so that each assertion sees only what the hook itself changed.
        b2.setPowerWakeMode(false);
    }

    @Test
    public void startsPowerWakeUnderTheBottomWakeAnimation() throws Throwable {
        scene.play(module, false);
        assertTrue(b2.isPowerWakeMode());
        assertEquals(2, scene.parent.getChildCount());
        // Index 0 means the PowerWake view was inserted before d, so it is drawn beneath the
        // running bottom wake view.
        assertSame(scene.bottomWake.powerWakeView, scene.parent.getChildAt(0));
        assertSame(scene.bottomWake.d, scene.parent.getChildAt(1));
        assertTrue(Host.messages().contains(
                "PowerWake started under the running bottom wake animation"));
    }

    @Test
    public void doesNotStartWhenAGuardFails() throws Throwable {
        // A one-slot array lets the lambda hand back any throwable; the later null check shows the
        // hook returned quietly rather than throwing off the main thread.
        Throwable[] offMain = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                scene.play(module, false);
            } catch (Throwable error) {
                offMain[0] = error;
            }
        });
        thread.start();
        // join makes the worker finish before the mode is checked, so the assertion cannot race
        // the hook.
        thread.join();
        assertEquals(null, offMain[0]);
        assertFalse("off the main thread", b2.isPowerWakeMode());
        scene.play(module, true);
        assertFalse("with the boolean argument true", b2.isPowerWakeMode());
        // With the mode already on, the parent is expected to keep d as its only child.
        b2.setPowerWakeMode(true);
        scene.play(module, false);
        assertEquals("when the mode is already on", 1, scene.parent.getChildCount());
    }

    @Test
    public void failedStartResetsTheMode() throws Throwable {
        // With a null powerWakeView, a1's addView throws, so the test expects the mode turned back
        // off and the failure logged.
        scene.bottomWake.powerWakeView = null;
        scene.play(module, false);
        assertFalse(b2.isPowerWakeMode());
        assertTrue(Host.messages().contains(
                "Could not layer PowerWake under the bottom wake animation"));
    }
}
