package ipc.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for a Binder IPC client proxy.
 *
 * Synchronous calls read the exception flag of the reply parcel, so a
 * {@link RemoteException} reported by the server is thrown to the caller.
 */
public abstract class RemoteProxy
		implements IInterface {

	/**
	 * Remote object every call is sent through; the proxy holds it for its whole life.
	 */
	private final IBinder binder;
	/**
	 * Interface token written first into every request parcel; must equal the stub's descriptor or
	 * the stub's token check rejects the call.
	 */
	private final String descriptor;


	protected RemoteProxy(IBinder binder, String descriptor) {
		this.binder = binder;
		this.descriptor = descriptor;
	}

	/**
	 * @return
	 *		the wrapped remote object
	 */
	@Override
	public final IBinder asBinder() {
		return this.binder;
	}

	/**
	 * Creates a request parcel carrying the interface token of the wrapped
	 * remote interface and prepares for arguments.
	 *
	 * @return
	 *		the request parcel
	 */
	protected final Parcel newRequestParcel() {
		// Parcels come from a shared pool, so the transact methods recycle them afterwards.
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(descriptor);
		return data;
	}

	/**
	 * Performs a synchronous checked Binder call.
	 *
	 * The {@code data} parcel is recycled by this method.
	 *
	 * @param transactionCode
	 *		the transaction code
	 * @param data
	 *		the request parcel
	 * @throws RemoteException
	 *		when the server reports an exception
	 */
	protected final void transactChecked(
			int transactionCode,
			Parcel data)
	throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			// Flag 0 makes the call wait for the reply before the exception flag is read.
			this.binder.transact(transactionCode, data, reply, 0);
			// Rethrows an exception the server wrote into the reply; must run before the reply is
			// recycled.
			reply.readException();
		} finally {
			// Both parcels are returned to the pool even when transact or readException throws.
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * Performs an asynchronous (one-way) Binder call.
	 *
	 * The {@code data} parcel is recycled by this method.
	 *
	 * @param transactionCode
	 *		the transaction code
	 * @param data
	 *		the request parcel
	 */
	protected final void transactOneway(
			int transactionCode,
			Parcel data) {
		try {
			try {
				// the given transaction code is sent as a one-way call
				this.binder.transact(transactionCode, data, null, 1);
			} finally {
				// The request parcel is recycled whether or not transact throws.
				data.recycle();
			}
		} catch (Throwable thrown) {
			// Rethrows any Throwable, including a checked RemoteException, unchanged without
			// declaring it.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Rethrows the given throwable without declaring checked exceptions.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception escape; the method never returns normally.
		throw (T) thrown;
	}
}
