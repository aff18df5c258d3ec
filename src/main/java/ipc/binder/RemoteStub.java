package ipc.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for a Binder IPC server stub.
 *
 * Framework transactions are delegated to {@link Binder#onTransact}. Any
 * value at or below {@link Binder#LAST_CALL_TRANSACTION} is a user-defined
 * code; the interface token is then checked automatically and dispatching is
 * delegated to {@link #dispatchTransaction}. The interface token must be part
 * of the request parcels.
 */
public abstract class RemoteStub
		extends Binder
		implements IInterface {

	protected RemoteStub(String descriptor) {
		// Registers this object under the descriptor, so local callers get it back by descriptor
		// instead of a proxy.
		attachInterface(this, descriptor);
	}

	/**
	 * @return
	 *		{@code this}
	 */
	@Override
	public final IBinder asBinder() {
		return this;
	}

	/**
	 * Checks the interface token of user-defined transactions and delegates
	 * dispatching to {@link #dispatchTransaction}.
	 */
	@Override
	public final boolean onTransact(
			int code,
			Parcel data,
			Parcel reply,
			int flags)
	throws RemoteException {
		boolean handled;
		// Codes above LAST_CALL_TRANSACTION belong to the framework and carry no interface token.
		if (code > LAST_CALL_TRANSACTION) {
			handled = super.onTransact(code, data, reply, flags);
		} else {
			// Throws SecurityException when the request's token differs from this descriptor, so
			// dispatchTransaction never sees a foreign request.
			data.enforceInterface(getInterfaceDescriptor());
			handled = false;
		}

		if (!handled) {
			// Framework codes the base class did not handle also reach dispatchTransaction,
			// without a token check.
			handled = dispatchTransaction(code, data, reply, flags);
		}
		return handled;
	}

	/**
	 * Handles a transaction that was not handled by the framework; for
	 * user-defined codes the interface token has been verified by the stub.
	 */
	protected abstract boolean dispatchTransaction(
			int code,
			Parcel data,
			Parcel reply,
			int flags);
}
