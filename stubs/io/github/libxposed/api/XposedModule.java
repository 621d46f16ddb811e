/*
 * Stand-in for the libxposed API's XposedModule, which no registry here serves: only the members
 * the module calls. hook(...).intercept(...) keeps the interceptor, and call(...) is the host's
 * part: it runs a hooked method's interceptor, whose proceed() runs the original by reflection.
 */
package io.github.libxposed.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class XposedModule {
    private final Map<Method, Hooker> hooks = new ConcurrentHashMap<>();

    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
    }

    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
    }

    /** Nothing is compiled ahead of time here, so there is nothing to deoptimize. */
    public boolean deoptimize(Method method) {
        return true;
    }

    public HookBuilder hook(Method method) {
        return hooker -> hooks.put(method, hooker);
    }

    /** Calls the method as the host would: through its interceptor when one is registered. */
    public Object call(Method method, Object thisObject, Object... args) throws Throwable {
        Chain chain = new Chain() {
            @Override
            public Object proceed() throws Throwable {
                method.setAccessible(true);
                try {
                    return method.invoke(thisObject, args);
                } catch (InvocationTargetException error) {
                    throw error.getCause();
                }
            }

            @Override
            public Object getArg(int index) {
                return args[index];
            }

            @Override
            public Object getThisObject() {
                return thisObject;
            }
        };
        Hooker hooker = hooks.get(method);
        return hooker == null ? chain.proceed() : hooker.intercept(chain);
    }

    public interface HookBuilder {
        void intercept(Hooker hooker);
    }

    public interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    public interface Chain {
        Object proceed() throws Throwable;

        Object getArg(int index);

        Object getThisObject();
    }
}
