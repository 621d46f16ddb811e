/* Stand-in for the libxposed API's XposedModuleInterface: only the members the module calls. */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        boolean isFirstPackage();

        String getPackageName();

        ClassLoader getClassLoader();
    }
}
