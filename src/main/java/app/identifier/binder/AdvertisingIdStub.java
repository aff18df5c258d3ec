package app.identifier.binder;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdStub extends BinderBase implements AdvertisingIdService {

    /**
     * Returns null for a null binder, the local implementation when it is in this process,
     * otherwise a proxy.
     */
    public static AdvertisingIdService asInterface(IBinder binder) {
        // If the binder is not valid ...
        if (binder == null) return null;

        // Look to see if an implementation of advertising id exists in this process
        IInterface inx = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");

        // If an implementation of advertising id exists in this process ...
        if (inx instanceof AdvertisingIdService) return (AdvertisingIdService) inx;

        // Otherwise wrap the binder in a proxy
        return new AdvertisingIdProxy(binder);
    }
}
