// A small stand-in for the launcher's ShortcutInfo: an item that starts an intent.
package com.android.launcher3;

import android.content.Intent;

public class ShortcutInfo extends ItemInfo {
    public Intent intent;

    @Override
    public Intent getIntent() {
        return intent;
    }
}
