/*
 * Holds one shared handle on Handler's private mCallback field, typed as Handler.Callback and
 * resolved on first get or set, so the callback a Handler consults can be read or replaced.
 */
package com.seltatra.gaia.naked.metadata.android.os;

import android.os.Handler;

import com.seltatra.gaia.naked.entity.NakedObject;

/** Hidden fields of android.os.Handler. */
public final class HandlerCAG {

    private HandlerCAG() {
    }

    /** All API levels. */
    public static final class G {
        private static final NakedObject<Handler.Callback> M_CALLBACK =
                new NakedObject<>("android.os.Handler", "mCallback");

        private G() {
        }

        public static NakedObject<Handler.Callback> mCallback() {
            return M_CALLBACK;
        }
    }
}
