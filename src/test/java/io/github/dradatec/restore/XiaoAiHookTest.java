/*
 * Checks when the module's hook on the keyboard gate forces false and when it passes the original
 * answer through. It also checks how loading reacts to another process and to builds whose classes
 * differ or are absent. setUp makes the unhooked gate answer true and picks voice input as the
 * double tap action, so a false result can only come from the hook. Other builds are mimicked by a
 * class loader that swaps or hides one class by name.
 */
package io.github.dradatec.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.xiaomi.voiceassistant.utils.g3;

import io.github.libxposed.api.XposedModule;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XiaoAiHookTest {
    private static final String XIAO_AI = "com.miui.voiceassist";
    /**
     * Start source of the gesture line double tap, the one case the hook is expected to turn to
     * false.
     */
    private static final String GESTURE_LINE = "double_click_full_screen_gesture_line";

    /** A gate from a build where it does not return boolean. */
    static class StringGate {
        static String isNeedPullUpKeyboard(Intent intent) {
            return "true";
        }
    }

    @Before
    public void setUp() {
        g3.needPullUpKeyboard = true;
        Host.select("VoiceAssistantVoiceInput");
    }

    @Test
    public void launcherOnlyLogsTheMissingNativeLibrary() throws Exception {
        Host.load("com.miui.home", "com.miui.home", getClass().getClassLoader());
        // The list must equal exactly this one message, so the launcher process is expected to log
        // nothing else.
        assertEquals(List.of("Launcher native payload unavailable"), Host.messages());
    }

    @Test
    public void selectedDoubleTapTurnsTheKeyboardGateOff() throws Throwable {
        XposedModule module = Host.load(XIAO_AI, XIAO_AI, getClass().getClassLoader());
        Host.startVoiceService(module);
        // All three conditions hold here: the service has started, the source is the gesture line
        // and the setting is voice input.
        assertEquals(false, Host.gate(module, Host.assist(GESTURE_LINE)));
    }

    @Test
    public void keyboardGatePassesThroughOtherwise() throws Throwable {
        XposedModule module = Host.load(XIAO_AI, XIAO_AI, getClass().getClassLoader());
        // Each following assertion changes one condition from the false case, first the service
        // not yet started, and expects the original true.
        assertEquals("before the service has started", true,
                Host.gate(module, Host.assist(GESTURE_LINE)));
        Host.startVoiceService(module);
        assertEquals("another source", true, Host.gate(module, Host.assist("power_key")));
        assertEquals("a null intent", true, Host.gate(module, null));
        Host.select("VoiceAssistantScreenshot");
        assertEquals("another setting", true, Host.gate(module, Host.assist(GESTURE_LINE)));
    }

    @Test
    public void mismatchedBuildInstallsNoHook() throws Exception {
        // Each load builds a fresh module, so the two loads are expected to log the same message
        // once each; Object has neither onStartCommand nor B0.
        Host.load(XIAO_AI, XIAO_AI, replacing("com.xiaomi.voiceassistant.utils.g3",
                StringGate.class));
        Host.load(XIAO_AI, XIAO_AI, replacing("com.xiaomi.voiceassistant.VoiceService",
                Object.class));
        assertEquals(List.of("Cannot install the XiaoAI keyboard hook for this build",
                "Cannot install the XiaoAI keyboard hook for this build"), Host.messages());
    }

    @Test
    public void missingPowerWakeLeavesTheKeyboardHook() throws Throwable {
        // A null replacement hides b1 entirely; the PowerWake part is expected to log and give up
        // while the keyboard hook still turns the gate to false.
        XposedModule module = Host.load(XIAO_AI, XIAO_AI,
                replacing("com.xiaomi.voiceassistant.mainui.b1", null));
        assertTrue(Host.messages().contains(
                "PowerWake animation unavailable on this XiaoAI build"));
        assertFalse(Host.messages().contains("Parallel double tap animation hook installed"));
        Host.startVoiceService(module);
        assertEquals(false, Host.gate(module, Host.assist(GESTURE_LINE)));
    }

    /** A build where the class has another shape (or is missing, for a null replacement). */
    private static ClassLoader replacing(String name, Class<?> replacement) {
        // Only loadClass(String) is overridden, so the swap affects lookups made through this
        // loader itself; classes it hands back from the parent resolve their own references
        // through their own loaders.
        return new ClassLoader(XiaoAiHookTest.class.getClassLoader()) {
            @Override
            public Class<?> loadClass(String className) throws ClassNotFoundException {
                if (!className.equals(name)) {
                    return super.loadClass(className);
                }
                // A null replacement makes the class look absent, as ClassNotFoundException would
                // report for a missing class.
                if (replacement == null) {
                    throw new ClassNotFoundException(className);
                }
                return replacement;
            }
        };
    }
}
