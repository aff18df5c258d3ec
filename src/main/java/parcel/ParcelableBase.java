package parcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * Base of the header-framed parcelables the sign-in classes exchange with the sign-in service;
 * the framing itself is the Play services SafeParcelable format.
 */
public abstract class ParcelableBase extends AbstractSafeParcelable {
}
