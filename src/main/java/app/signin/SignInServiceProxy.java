/*
 * The client side of the ISignInService binder interface. requestSignIn writes the request and the
 * callbacks binder into a request parcel and sends it as transaction 12.
 */
package app.signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.binder.ParcelHelper;
import ipc.binder.RemoteProxy;

public final class SignInServiceProxy extends RemoteProxy {

    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void requestSignIn(SignInRequest request, SignInCallbacks callbacks) throws RemoteException {
        Parcel dest = this.newRequestParcel();
        // The order matters, because the receiver reads the arguments in the order they were
        // written: the request first, then the callbacks.
        ParcelHelper.writeTypedObject(dest, request);
        ParcelHelper.writeStrongInterface(dest, callbacks);
        this.transactChecked(12, dest);
    }
}
