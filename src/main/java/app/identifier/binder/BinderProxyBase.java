/*
 * Shared binder proxy plumbing: it keeps the remote binder, prepares request parcels stamped with
 * the interface descriptor and runs a transaction that hands back the reply for subclasses to
 * read.
 */
package app.identifier.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderProxyBase implements IInterface {

    protected BinderProxyBase(IBinder binder, String interfaceName) {
        this.binder = binder;
        this.descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel parcel2 = Parcel.obtain();
        parcel2.writeInterfaceToken(descriptor);

        return parcel2;
    }

    /**
     * The transaction blocks because flags is 0, and readException rethrows any exception the
     * remote side wrote. The request parcel is recycled on every path, but the reply only on a
     * RuntimeException, so on success the caller must recycle it.
     */
    protected final Parcel transactAndReadReply(int code, Parcel transact) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, transact, reply, 0);

            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            transact.recycle();
        }
        return reply;
    }

    private final String descriptor;
    private final IBinder binder;
}
