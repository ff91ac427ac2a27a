package com.seltatra.gaia.client.hook.window;

import android.view.WindowManager;

import com.seltatra.commons.utils.ArrayUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.hook.proxy.MethodHook;

import java.lang.reflect.Method;

/**
 * Replaces the package name of a {@link WindowManager.LayoutParams} argument with the host package name.
 */
class WindowManagerProxy extends MethodHook {

    /**
     * The method name is handed to the MethodHook base unchanged.
     */
    public WindowManagerProxy(String methodName) {
        super(methodName);
    }

    /**
     * Rewrites the package name of the first LayoutParams argument in place, then forwards the
     * call with the same args array.
     */
    @Override
    public Object invoke(Object receiver, Method method, Object... args) {
        try {
            // -1 means no LayoutParams argument, and the call is forwarded untouched. Only the
            // first match is rewritten.
            int layoutParamsIndex = ArrayUtils.indexOf(args, WindowManager.LayoutParams.class);
            if (layoutParamsIndex != -1) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) args[layoutParamsIndex];
                if (params != null) {
                    params.packageName = ClientContext.get().getHostPackageName();
                }
            }
            return method.invoke(receiver, args);
        } catch (Throwable t) {
            // Method.invoke wraps target exceptions in InvocationTargetException. That wrapper,
            // like any other Throwable, is rethrown as is without being declared.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
