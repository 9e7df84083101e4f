/*
 * Reuses the dispatch and the Proxy of IAppUpdates and changes only the token. Both services
 * therefore share transaction codes and argument layout, while each binder refuses callers that
 * write the other's token.
 */
package com.dranoren.updates;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of the key app's beta update service: the calls of IAppUpdates under its own
 * descriptor; answers arrive on IAppUpdateCallback.
 */
public interface IBetaAppUpdates extends IAppUpdates {

    abstract class Stub extends IAppUpdates.Stub implements IBetaAppUpdates {

        static final String DESCRIPTOR = "com.dranoren.updates.IBetaAppUpdates";

        public Stub() {
            super(DESCRIPTOR);
        }

        /**
         * Looks up under the beta token, and a Proxy built here writes that token in every call.
         */
        public static IBetaAppUpdates asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IBetaAppUpdates))) {
                return ((IBetaAppUpdates) iin);
            }

            return new Proxy(obj);
        }

        private static class Proxy extends IAppUpdates.Stub.Proxy implements IBetaAppUpdates {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }
        }
    }
}
