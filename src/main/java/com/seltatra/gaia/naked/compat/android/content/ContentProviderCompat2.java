/*
 * Returns the binder behind a ContentProvider's hidden IContentProvider transport, reached by
 * reflection.
 */
package com.seltatra.gaia.naked.compat.android.content;

import android.content.ContentProvider;
import android.os.IBinder;
import android.os.IInterface;

/** Hidden members of android.content.ContentProvider. */
public final class ContentProviderCompat2 {

    private ContentProviderCompat2() {
    }

    public static final class Util {
        private Util() {
        }

        /** The binder of the hidden ContentProvider.getIContentProvider() transport. */
        public static IBinder getIContentProviderBinder(ContentProvider provider) throws ReflectiveOperationException {
            // Reflective errors propagate to the caller; a null transport gives a null binder, and
            // a transport that is not an IInterface fails the cast.
            Object transport = ContentProvider.class.getMethod("getIContentProvider").invoke(provider);
            return transport == null ? null : ((IInterface) transport).asBinder();
        }
    }
}
