package com.seltatra.gaia;

import android.os.SystemClock;

/**
 * Times the steps of an operation: each mark() or tick() returns the time since the previous one
 * as text, labelled with the operation name and the step label set by prefix() or mark(label).
 */
public class InstallLogger {

    private final String name;
    private String label;
    private long last = SystemClock.elapsedRealtime();

    public InstallLogger(String name) {
        this.name = name;
    }

    public InstallLogger prefix(String label) {
        this.label = label;
        return this;
    }

    public InstallLogger mark(String label) {
        return prefix(label);
    }

    public String mark() {
        long now = SystemClock.elapsedRealtime();
        String text = name + (label != null ? " [" + label + "]" : "") + ": " + (now - last) + "ms";
        last = now;
        label = null;
        return text;
    }

    public String tick() {
        return mark();
    }
}
