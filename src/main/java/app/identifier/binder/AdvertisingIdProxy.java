/*
 * Client side of the advertising id binder interface: each call builds a request parcel stamped
 * with the interface token, sends it under a fixed transaction code and reads one value back from
 * the reply.
 */
package app.identifier.binder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends BinderProxyBase implements AdvertisingIdService {

    @Override
    public final String getAdvertisingId() throws RemoteException {
        Parcel parcel = obtainRequestParcel();
        parcel = transactAndReadReply(1, parcel);

        String string = parcel.readString();
        // The reply belongs to this method once transactAndReadReply returns, so it is recycled
        // after the string is read.
        parcel.recycle();

        return string;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled(boolean bool) throws RemoteException {
        Parcel parcel = obtainRequestParcel();
        // A boolean argument goes out with transaction code 2, and the reply holds the boolean
        // result.
        ParcelUtils.writeBoolean(parcel, true);

        parcel = transactAndReadReply(2, parcel);
        bool = ParcelUtils.readBoolean(parcel);
        parcel.recycle();

        return bool;
    }

    AdvertisingIdProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }
}
