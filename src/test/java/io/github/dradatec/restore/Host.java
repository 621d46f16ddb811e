/*
 * Test-side host for the start and the tests: loads the module named in
 * META-INF/xposed/java_init.list as the framework does, and does the assistant app's part.
 */
package io.github.dradatec.restore;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.voiceassistant.VoiceService;
import com.xiaomi.voiceassistant.mainui.b1;
import com.xiaomi.voiceassistant.utils.g3;
import com.xiaomi.voiceassistant.widget.h2;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Helpers the tests share, each doing one step the runtime or the assistant app would take; tests
 * call load first, then startVoiceService before they expect the gate hook to act.
 */
final class Host {
    private Host() {
    }

    /**
     * Instantiates the class named on the list through its no-arg constructor, then calls
     * onModuleLoaded before onPackageReady, so the module knows its process before it resolves
     * classes through loader. isFirstPackage always answers true.
     */
    static XposedModule load(String process, String packageName, ClassLoader loader)
            throws Exception {
        String entry;
        try (BufferedReader list = new BufferedReader(new InputStreamReader(
                Host.class.getResourceAsStream("/META-INF/xposed/java_init.list"),
                StandardCharsets.UTF_8))) {
            // Only the first line is used; trim drops surrounding whitespace such as a trailing
            // carriage return.
            entry = list.readLine().trim();
        }
        XposedModule module = (XposedModule) Class.forName(entry).getDeclaredConstructor()
                .newInstance();
        module.onModuleLoaded(() -> process);
        // The loader is where the module looks up the assistant classes; tests pass a replacing
        // loader to mimic other builds.
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override
            public boolean isFirstPackage() {
                return true;
            }

            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        });
        return module;
    }

    /** Starts a Robolectric-built VoiceService through the module's onStartCommand hook. */
    static void startVoiceService(XposedModule module) throws Throwable {
        // create() runs the service's onCreate, and this instance becomes the this object the
        // onStartCommand interceptor sees.
        VoiceService service = Robolectric.buildService(VoiceService.class).create().get();
        // Going through module.call runs the registered interceptor when there is one, with a null
        // intent, flags 0 and startId 1.
        module.call(VoiceService.class.getDeclaredMethod(
                "onStartCommand", Intent.class, int.class, int.class), service, null, 0, 1);
    }

    static Intent assist(String source) {
        // The source goes under voice_assist_start_from_key, e.g.
        // double_click_full_screen_gesture_line for the gesture line double tap.
        return new Intent(Intent.ACTION_ASSIST)
                .putExtra("voice_assist_function_key", "wake_up_voice_assist")
                .putExtra("voice_assist_start_from_key", source);
    }

    /** Sets the user's double tap action, the secure setting the module reads. */
    static void select(String action) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "NavDoubleClick", action);
    }

    static Object gate(XposedModule module, Intent intent) throws Throwable {
        // The gate is static, so the this object is null; the result is the hook's answer or, when
        // nothing intercepts, the g3 field boxed as Boolean.
        return module.call(g3.class.getMethod("isNeedPullUpKeyboard", Intent.class), null, intent);
    }

    static List<String> messages() {
        // Keeps only the messages logged under the module's tag, in the order they were logged.
        return ShadowLog.getLogsForTag("DradaTecRestore").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    /** A bottom wake animation whose view d sits visible in a parent, as recognizing ends. */
    static final class BottomWake {
        final b1 bottomWake = new b1();
        final FrameLayout parent;
        private final h2 previous = new h2();
        private final h2 current = new h2();

        BottomWake() {
            // Only d is added to parent here; powerWakeView stays unattached, so the parent starts
            // with one child.
            parent = new FrameLayout(RuntimeEnvironment.getApplication());
            bottomWake.d = new View(parent.getContext());
            bottomWake.powerWakeView = new View(parent.getContext());
            parent.addView(bottomWake.d);
            // previous recognizing and current gone describe the moment recognizing ends.
            previous.recognizing = true;
            current.gone = true;
        }

        /** Calls playAnimForUpdateStatus through the module's hook. */
        void play(XposedModule module, boolean immediate) throws Throwable {
            // immediate is passed through unchanged as the boolean argument; the tests expect true
            // to keep the mode off.
            module.call(b1.class.getMethod("playAnimForUpdateStatus", h2.class, h2.class,
                    boolean.class), bottomWake, previous, current, immediate);
        }
    }
}
