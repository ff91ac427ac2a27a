/*
 * Holds one shared handle on IAccountManager.Stub.asInterface(IBinder), which turns a service
 * binder into the account manager interface object; the method is resolved on the handle's first
 * call, so creating the handle needs no such class.
 */
package com.seltatra.gaia.naked.metadata.android.accounts;

import android.os.IBinder;

import com.seltatra.gaia.naked.entity.NakedStaticMethod;

/**
 * android.accounts.IAccountManager
 */
public final class IAccountManagerCAG {

    private IAccountManagerCAG() {
    }

    public static final class G {

        private G() {
        }

        public static final class Stub {

            private static final NakedStaticMethod<Object> AS_INTERFACE =
                    new NakedStaticMethod<>("android.accounts.IAccountManager$Stub", "asInterface", IBinder.class);

            private Stub() {
            }

            public static NakedStaticMethod<Object> asInterface() {
                return AS_INTERFACE;
            }
        }
    }
}
