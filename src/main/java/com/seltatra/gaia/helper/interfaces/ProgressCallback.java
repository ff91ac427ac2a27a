package com.seltatra.gaia.helper.interfaces;

public interface ProgressCallback {
    /**
     * For file copies the value is a Long: the bytes copied since the previous call.
     */
    void onValueFeedback(Object value);
}
