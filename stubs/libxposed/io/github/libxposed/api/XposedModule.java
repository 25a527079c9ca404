// Replacement for the libxposed API (io.github.libxposed:api, API 101), which no registry here
// serves: only the members this project calls. In the module the framework provides the real one.
package io.github.libxposed.api;

/**
 * Base of a module's entry class, which the framework creates by its public no-argument
 * constructor and then attaches with attachFramework.
 */
public abstract class XposedModule extends XposedInterfaceWrapper implements XposedModuleInterface {
}
