/*
 * Method hook that writes the called method and its argument array to the debug log, then returns
 * the value given at construction in place of the method's result.
 */
package com.seltatra.gaia.client.hook.proxy;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

import java.lang.reflect.Method;

/**
 * just print method and arguments and replace return
 */
public class LoggingValueHook<T> extends MethodHook {

    private static final String TAG = TagUtils.getTag(LoggingValueHook.class);

    /**
     * initial value to be returned
     */
    private T value;

    public LoggingValueHook(String name, T value) {
        super(name);
        this.value = value;
    }

    @Override
    public final Object replaceResult(Object receiver, Method method, Object... args) {
        // The receiver is neither logged nor used.
        Logger.debug(TAG, new Object[]{"call ", method, " args:", args});
        return value;
    }
}
