package com.seltatra.gaia.exception;

/**
 * A MirrorRunnable failed, here or in the helper process; the cause is the failure it threw.
 */
public class GaiaMirrorRunnableException extends RuntimeException {
    public GaiaMirrorRunnableException(String message, Throwable cause) {
        super(message, cause);
    }
}
