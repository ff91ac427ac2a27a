/*
 * Gives handles on hidden ActivityThread state: its mH handler field and three fields of the
 * nested ActivityClientRecord, namely the intent, token and activity info. Each handle is a shared
 * static created once that resolves its field on first access, so callers reuse the same instances
 * instead of looking fields up again.
 */
package com.seltatra.gaia.naked.metadata.android.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;

import com.seltatra.gaia.naked.entity.NakedObject;

/**
 * android.app.ActivityThread
 */
public final class ActivityThreadCAG {

    private static final String CLASS_NAME = "android.app.ActivityThread";

    private ActivityThreadCAG() {
    }

    public static final class G {

        private static final NakedObject<Object> M_H = new NakedObject<>(CLASS_NAME, "mH");

        private G() {
        }

        /**
         * final ActivityThread.H mH
         */
        public static NakedObject<Object> mH() {
            return M_H;
        }

        /**
         * android.app.ActivityThread$ActivityClientRecord
         */
        public static final class ActivityClientRecord {

            /**
             * The '$' form is the binary name Class.forName needs for a nested class; the dotted
             * form would not be found.
             */
            private static final String RECORD_CLASS = CLASS_NAME + "$ActivityClientRecord";

            private static final NakedObject<Intent> INTENT = new NakedObject<>(RECORD_CLASS, "intent");

            private static final NakedObject<IBinder> TOKEN = new NakedObject<>(RECORD_CLASS, "token");

            private static final NakedObject<ActivityInfo> ACTIVITY_INFO =
                    new NakedObject<>(RECORD_CLASS, "activityInfo");

            private ActivityClientRecord() {
            }

            public static NakedObject<Intent> intent() {
                return INTENT;
            }

            public static NakedObject<IBinder> token() {
                return TOKEN;
            }

            public static NakedObject<ActivityInfo> activityInfo() {
                return ACTIVITY_INFO;
            }
        }
    }
}
