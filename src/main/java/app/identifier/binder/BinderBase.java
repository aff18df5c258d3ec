/*
 * The base of the service stub. It passes RemoteStub the fixed interface descriptor that every
 * transaction and local lookup of this service carries.
 */
package app.identifier.binder;

import ipc.binder.RemoteStub;

/**
 * Server-side base of the advertising id service: the shared stub registered under the service's
 * interface descriptor, which AdvertisingIdStub.asInterface looks up for in-process callers.
 */
public abstract class BinderBase extends RemoteStub {

    protected BinderBase() {
        // This must match the descriptor that the client side writes and looks up, or calls will
        // not reach this stub.
        super("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }
}
