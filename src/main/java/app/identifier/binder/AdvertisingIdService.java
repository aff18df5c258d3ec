/*
 * Binder interface for reading the advertising id and the limit-ad-tracking flag; either call may
 * throw RemoteException.
 */
package app.identifier.binder;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {

    String getAdvertisingId() throws RemoteException;

    boolean isLimitAdTrackingEnabled(boolean value) throws RemoteException;
}
