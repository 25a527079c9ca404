// Replacement for the libxposed API (io.github.libxposed:api, API 101), which no registry here
// serves: only the members this project calls. In the module the framework provides the real one.
package io.github.libxposed.api;

import java.lang.reflect.Executable;

/**
 * Forwards every XposedInterface call to the framework attached by attachFramework.
 */
public class XposedInterfaceWrapper implements XposedInterface {
    private XposedInterface mBase;

    public final void attachFramework(XposedInterface base) {
        mBase = base;
    }

    @Override
    public final HookBuilder hook(Executable origin) {
        return mBase.hook(origin);
    }
}
