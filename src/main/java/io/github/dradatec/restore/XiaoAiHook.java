/*
 * Entry point of the module. In the launcher process it only loads a native library. In the
 * assistant's own process it hooks the keyboard gate to return false for an assist intent from a
 * gesture-bar double tap when the user's secure setting selects voice input, then installs
 * PowerWakeAnimation with the same selection check. A hook on the service's onStartCommand
 * captures the context the setting is read through, so the selection reads as false until the
 * service has started once.
 */
package io.github.dradatec.restore;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;

public final class XiaoAiHook extends XposedModule {
    private static final String TAG = "DradaTecRestore";
    private static final String XIAO_AI = "com.miui.voiceassist";
    private static final String LAUNCHER = "com.miui.home";
    private static final String SOURCE_KEY = "voice_assist_start_from_key";
    private static final String FUNCTION_KEY = "voice_assist_function_key";

    /**
     * Recorded when the module loads and compared in onPackageReady, so the assistant hooks are
     * installed only in the assistant's own process.
     */
    private String process;
    /**
     * Written from the onStartCommand hook and read from whichever thread runs the other hooks,
     * hence volatile.
     */
    private volatile Context voiceContext;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        process = param.getProcessName();
        if (LAUNCHER.equals(process)) {
            try {
                System.loadLibrary("dradatec");
            } catch (LinkageError error) {
                // A missing library is only logged; the launcher process continues without it.
                Log.w(TAG, "Launcher native payload unavailable", error);
            }
        }
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        if (!param.isFirstPackage() || !XIAO_AI.equals(param.getPackageName()) ||
                !XIAO_AI.equals(process)) return;
        try {
            ClassLoader loader = param.getClassLoader();
            Method shouldShowKeyboard = loader.loadClass("com.xiaomi.voiceassistant.utils.g3")
                    .getDeclaredMethod("isNeedPullUpKeyboard", Intent.class);
            // The hook below returns false in place of the original result, so a gate that does
            // not return boolean is rejected.
            if (shouldShowKeyboard.getReturnType() != boolean.class) {
                throw new NoSuchMethodException("Unexpected keyboard gate signature");
            }
            Class<?> voiceService = loader.loadClass("com.xiaomi.voiceassistant.VoiceService");
            // B0 is resolved and deoptimized but not hooked; if it is absent, the whole install
            // fails and nothing is hooked.
            Method handleIntent = voiceService.getDeclaredMethod(
                    "B0", Intent.class, String.class, boolean.class, boolean.class,
                    boolean.class, boolean.class, String.class,
                    loader.loadClass("nk1.b"));
            Method onStartCommand = voiceService.getDeclaredMethod(
                    "onStartCommand", Intent.class, int.class, int.class);
            deoptimize(shouldShowKeyboard);
            deoptimize(handleIntent);
            deoptimize(onStartCommand);

            hook(onStartCommand).intercept(chain -> {
                // Only the first start stores the context; later starts skip the assignment.
                if (voiceContext == null) {
                    voiceContext = ((Service) chain.getThisObject()).getApplicationContext();
                }
                return chain.proceed();
            });
            hook(shouldShowKeyboard).intercept(chain -> {
                Object result = chain.proceed();
                // Only a true result is overridden, and only for the selected double tap; every
                // other result passes through.
                if (Boolean.TRUE.equals(result) && isSelectedVoiceDoubleTap((Intent) chain.getArg(0))) {
                    Log.i(TAG, "Selected double tap voice action");
                    return false;
                }
                return result;
            });
            Log.i(TAG, "XiaoAI double tap option hook installed");
            // Installed after the keyboard hook, and it logs its own failures, so a failure there
            // leaves the keyboard hook in place.
            PowerWakeAnimation.install(
                    this, loader, this::isVoiceDoubleTapSelected);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            Log.w(TAG, "Cannot install the XiaoAI keyboard hook for this build", error);
        }
    }

    private boolean isSelectedVoiceDoubleTap(Intent intent) {
        // For example, ACTION_ASSIST with function "wake_up_voice_assist", source
        // "double_click_full_screen_gesture_line" and the setting "VoiceAssistantVoiceInput"
        // yields true; a null intent yields false.
        return intent != null && Intent.ACTION_ASSIST.equals(intent.getAction()) &&
                "wake_up_voice_assist".equals(intent.getStringExtra(FUNCTION_KEY)) &&
                isGestureBarSource(intent.getStringExtra(SOURCE_KEY)) &&
                isVoiceDoubleTapSelected();
    }

    /**
     * Accepts both spellings of the source name, and it is static and package-visible so
     * PowerWakeAnimation can check origin suffixes.
     */
    static boolean isGestureBarSource(String value) {
        return "double_click_fullscreen_gesture_line".equals(value) ||
                "double_click_full_screen_gesture_line".equals(value);
    }

    private boolean isVoiceDoubleTapSelected() {
        // Reads the volatile field once; a null context, or a resolver error, makes the result
        // false.
        Context context = voiceContext;
        if (context != null) {
            try {
                return "VoiceAssistantVoiceInput".equals(Settings.Secure.getString(
                        context.getContentResolver(), "NavDoubleClick"));
            } catch (RuntimeException error) {
                Log.w(TAG, "Could not read the selected double tap action", error);
            }
        }
        return false;
    }
}
