// Replacement for the libxposed API (io.github.libxposed:api, API 101), which no registry here
// serves: only the members this project calls. In the module the framework provides the real one.
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {

    /**
     * Starts a hook on a method or constructor; the hook is installed by HookBuilder.intercept.
     */
    HookBuilder hook(Executable origin);

    interface Chain {
        Object getThisObject();

        /**
         * The call's arguments, immutable.
         */
        List<Object> getArgs();

        /**
         * Runs the next hooker, or the original method after the last one, with the same arguments.
         */
        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookHandle intercept(Hooker hooker);
    }

    interface HookHandle {
    }
}
