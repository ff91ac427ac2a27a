package com.seltatra.gaia.client.hook.proxy;

/**
 * Rewrites one argument of a call in place: getArgIndex picks it, replaceArg changes it.
 */
public abstract class ArgReplacer {

    protected abstract int getArgIndex(Object[] args);

    /**
     * Also called with the index getArgIndex gave when that is -1.
     */
    protected abstract void replaceArg(Object[] args, int argIndex);

    final void replace(Object[] args) {
        replaceArg(args, getArgIndex(args));
    }
}
