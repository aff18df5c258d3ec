package ipc.binder;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Binder argument helpers. A typed object is preceded by an int flag, 0 for null and 1 for
 * present, the same layout as AIDL's typed arguments.
 */
public final class ParcelHelper {

	private ParcelHelper() {
	}

	/**
	 * @return
	 *		the object read by {@code creator}, or null when the flag says none was written
	 */
	public static <T extends Parcelable> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
		if (parcel.readInt() == 0) {
			return null;
		}
		return creator.createFromParcel(parcel);
	}

	public static void writeTypedObject(Parcel parcel, Parcelable value) {
		if (value == null) {
			parcel.writeInt(0);
		} else {
			parcel.writeInt(1);
			value.writeToParcel(parcel, 0);
		}
	}

	/**
	 * Writes the interface's binder, so the receiving process can call back into this one; a null
	 * interface is written as a null binder.
	 */
	public static void writeStrongInterface(Parcel parcel, IInterface value) {
		parcel.writeStrongBinder(value == null ? null : value.asBinder());
	}
}
