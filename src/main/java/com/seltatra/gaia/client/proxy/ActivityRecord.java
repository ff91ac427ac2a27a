/*
 * Mutable record pairing an activity with its ActivityInfo, index and launching flag.
 */
package com.seltatra.gaia.client.proxy;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public final class ActivityRecord {
    public int index;
    public Activity activity;
    public ActivityInfo info;

    public boolean launching = false;
}
