/*
 * Carries booleans as ints across the binder. Both sides must read and write the same values in
 * the same order.
 */
package app.identifier.binder;

import android.os.Parcel;

/**
 * Booleans travel across the binder as an int, 1 for true and 0 for false.
 */
final class ParcelUtils {

    private ParcelUtils() {
    }

    static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    /** Any non-zero int reads as true. */
    static boolean readBoolean(Parcel parcel) {
        // Reading 1 or any other non-zero int gives true, so a peer that writes other non-zero
        // values still reads as true.
        return parcel.readInt() != 0;
    }
}
