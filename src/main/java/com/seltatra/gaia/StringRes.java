/*
 * Re-exports the host app's string resource ids under StringRes.string, so callers refer to this
 * class instead of the app's generated R. Each field copies the R.string id of the same name. Both
 * classes have private constructors and cannot be instantiated from outside.
 */
package com.seltatra.gaia;

import com.app.hider.master.dual.app.R;

/**
 * The ids of the user-visible strings the container reads through ClientContext.getString.
 */
public final class StringRes {

    private StringRes() {
    }

    public static final class string {
        public static final int process_dead_message = R.string.process_dead_message;
        public static final int package_damaged = R.string.package_damaged;
        public static final int package_name_mismatch = R.string.package_name_mismatch;
        public static final int package_installing = R.string.package_installing;
        public static final int install_failed = R.string.install_failed;
        public static final int apk_parse_failed = R.string.apk_parse_failed;
        public static final int abi_unsupported = R.string.abi_unsupported;
        public static final int helper_not_installed = R.string.helper_not_installed;
        public static final int helper_not_started = R.string.helper_not_started;
        public static final int disk_no_space = R.string.disk_no_space;

        private string() {
        }
    }
}
