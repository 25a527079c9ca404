// Replacement for the libxposed API (io.github.libxposed:api, API 101), which no registry here
// serves: only the members this project calls. In the module the framework provides the real one.
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface PackageLoadedParam {
        String getPackageName();
    }

    interface PackageReadyParam extends PackageLoadedParam {
        /**
         * The class loader after the app's own AppComponentFactory has run.
         */
        ClassLoader getClassLoader();
    }

    /**
     * Called by the framework once a package in the module's scope is ready.
     */
    default void onPackageReady(PackageReadyParam param) {
    }
}
