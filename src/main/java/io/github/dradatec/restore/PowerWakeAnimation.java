/*
 * Starts the assistant's PowerWake effect underneath its running bottom wake animation when a
 * session opened by a gesture-bar double tap begins recognizing. install resolves every class,
 * field and method by reflection before hooking, so a build that does not match fails once, is
 * logged, and gets no hook. The hook lets playAnimForUpdateStatus run first, then checks the
 * thread, both status arguments, the last query origin, the user's selection and the PowerWake
 * setting. Only when every check passes does startAlongside set the mode flag, start the effect
 * and restack the views.
 */
package io.github.dradatec.restore;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

final class PowerWakeAnimation {
    private static final String TAG = "DradaTecRestore";
    /**
     * Gesture query origins are expected as the assist action, then "&&", then a source name; for
     * example the prefix followed by "double_click_fullscreen_gesture_line" qualifies once the
     * suffix passes isGestureBarSource.
     */
    private static final String GESTURE_ORIGIN_PREFIX = Intent.ACTION_ASSIST + "&&";
    private PowerWakeAnimation() {
    }

    static void install(
            XposedModule module,
            ClassLoader loader,
            BooleanSupplier voiceDoubleTapSelected
    ) {
        try {
            Class<?> bottomWake = loader.loadClass("com.xiaomi.voiceassistant.mainui.b1");
            Class<?> status = loader.loadClass("com.xiaomi.voiceassistant.widget.h2");
            Class<?> wakeMode = loader.loadClass("com.xiaomi.voiceassistant.widget.b2");
            Class<?> source = loader.loadClass("com.xiaomi.voiceassistant.utils.y6");

            Field animationField = bottomWake.getDeclaredField("d");
            // A field "d" whose type is not a View throws here, so the outer catch skips
            // installing the hook instead of failing later on the cast.
            if (!View.class.isAssignableFrom(animationField.getType())) {
                throw new NoSuchFieldException("Native bottom wake animation view");
            }
            animationField.setAccessible(true);

            Method playAnimation = bottomWake.getMethod(
                    "playAnimForUpdateStatus", status, status, boolean.class);
            Method recognizing = status.getMethod("isRecognizing");
            Method gone = status.getMethod("isGone");
            Method lastOrigin = source.getMethod("getLastQueryOrigin");
            Method powerWakeSetting = bottomWake.getMethod("isPowerWakeEffectEnabled");
            Method powerWakeMode = wakeMode.getMethod("isPowerWakeMode");
            Method setPowerWakeMode = wakeMode.getMethod("setPowerWakeMode", boolean.class);

            // a1 is looked up among declared methods and made accessible, while the other methods
            // come from getMethod, which only returns public ones.
            Method startPowerWake = bottomWake.getDeclaredMethod("a1");
            startPowerWake.setAccessible(true);

            module.deoptimize(playAnimation);
            module.hook(playAnimation).intercept(chain -> {
                // The original update always runs first and its result is returned unchanged on
                // every path, so the hook only adds behaviour after it.
                Object result = chain.proceed();
                // Views are touched below, so off-main-thread calls are skipped, as are calls
                // whose boolean argument is true.
                if (Looper.myLooper() != Looper.getMainLooper() ||
                        Boolean.TRUE.equals(chain.getArg(2))) {
                    return result;
                }
                try {
                    Object currentStatus = chain.getArg(1);
                    if (currentStatus == null ||
                            !Boolean.TRUE.equals(gone.invoke(currentStatus))) {
                        return result;
                    }
                    if (!Boolean.TRUE.equals(recognizing.invoke(chain.getArg(0)))) {
                        return result;
                    }
                    String currentOrigin = (String) lastOrigin.invoke(null);
                    boolean selectedDoubleTap = currentOrigin != null &&
                            currentOrigin.startsWith(GESTURE_ORIGIN_PREFIX) &&
                            XiaoAiHook.isGestureBarSource(
                                    currentOrigin.substring(GESTURE_ORIGIN_PREFIX.length())) &&
                            voiceDoubleTapSelected.getAsBoolean();
                    // Bails out when the setting is off or the mode is already on, which stops the
                    // effect from being started a second time.
                    if (!selectedDoubleTap ||
                            !Boolean.TRUE.equals(powerWakeSetting.invoke(null)) ||
                            Boolean.TRUE.equals(powerWakeMode.invoke(null))) {
                        return result;
                    }
                    Object instance = chain.getThisObject();
                    View animationView = (View) animationField.get(instance);
                    // startAlongside casts the parent to ViewGroup, so the view must be non-null,
                    // visible and attached to one.
                    if (animationView == null ||
                            animationView.getVisibility() != View.VISIBLE ||
                            !(animationView.getParent() instanceof ViewGroup)) {
                        return result;
                    }
                    startAlongside(instance, animationView, setPowerWakeMode, startPowerWake);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                    Log.w(TAG,
                            "Could not layer PowerWake under the bottom wake animation", error);
                }
                return result;
            });
            Log.i(TAG, "Parallel double tap animation hook installed");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            Log.w(TAG,
                    "PowerWake animation unavailable on this XiaoAI build", error);
        }
    }

    private static void startAlongside(
            Object bottomWake,
            View animationView,
            Method setPowerWakeMode,
            Method startPowerWake
    ) throws ReflectiveOperationException {
        ViewGroup layoutParent = (ViewGroup) animationView.getParent();
        // The child count taken before the start lets the check below tell whether a view was
        // added.
        int childCount = layoutParent.getChildCount();
        setPowerWakeMode.invoke(null, true);
        try {
            startPowerWake.invoke(bottomWake);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // The mode flag is reset if the start fails; otherwise the powerWakeMode check in the
            // hook would block every later attempt.
            setPowerWakeMode.invoke(null, false);
            throw error;
        }
        // Keep the bottom wake animation above the newly added PowerWake view
        if (animationView.getParent() == layoutParent &&
                layoutParent.getChildCount() > childCount) {
            animationView.bringToFront();
            Log.i(TAG, "PowerWake started under the running bottom wake animation");
        }
    }
}
