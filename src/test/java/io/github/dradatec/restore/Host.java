/* Test-side host: loads the module named in META-INF/xposed/java_init.list as the framework does. */
package io.github.dradatec.restore;

import android.content.Intent;

import com.xiaomi.voiceassistant.VoiceService;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;

final class Host {
    private Host() {
    }

    static XposedModule load(String process, String packageName, ClassLoader loader)
            throws Exception {
        String entry;
        try (BufferedReader list = new BufferedReader(new InputStreamReader(
                Host.class.getResourceAsStream("/META-INF/xposed/java_init.list"),
                StandardCharsets.UTF_8))) {
            entry = list.readLine().trim();
        }
        XposedModule module = (XposedModule) Class.forName(entry).getDeclaredConstructor()
                .newInstance();
        module.onModuleLoaded(() -> process);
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
    static VoiceService startVoiceService(XposedModule module) throws Throwable {
        VoiceService service = Robolectric.buildService(VoiceService.class).create().get();
        module.call(VoiceService.class.getDeclaredMethod(
                "onStartCommand", Intent.class, int.class, int.class), service, null, 0, 1);
        return service;
    }

    static Intent assist(String source) {
        return new Intent(Intent.ACTION_ASSIST)
                .putExtra("voice_assist_function_key", "wake_up_voice_assist")
                .putExtra("voice_assist_start_from_key", source);
    }
}
