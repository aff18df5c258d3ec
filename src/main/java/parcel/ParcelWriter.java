package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

/**
 * Writes header-framed objects in the Play services SafeParcelable format: each field carries its
 * id and length, so a reader can skip fields it does not know. With {@code writeNull} false, a
 * null value writes no field at all.
 */
public final class ParcelWriter {

    private ParcelWriter() {
    }

    /** @return the position that {@link #finishObjectHeader} fills in with the object's length */
    public static int beginObjectHeader(Parcel dest) {
        return SafeParcelWriter.beginObjectHeader(dest);
    }

    public static void finishObjectHeader(Parcel dest, int headerStartPosition) {
        SafeParcelWriter.finishObjectHeader(dest, headerStartPosition);
    }

    public static void writeInt(Parcel dest, int fieldId, int value) {
        SafeParcelWriter.writeInt(dest, fieldId, value);
    }

    public static void writeString(Parcel dest, int fieldId, String value, boolean writeNull) {
        SafeParcelWriter.writeString(dest, fieldId, value, writeNull);
    }

    public static void writeStringList(Parcel dest, int fieldId, List<String> value, boolean writeNull) {
        SafeParcelWriter.writeStringList(dest, fieldId, value, writeNull);
    }

    public static void writeParcelable(Parcel dest, int fieldId, Parcelable value, int flags, boolean writeNull) {
        SafeParcelWriter.writeParcelable(dest, fieldId, value, flags, writeNull);
    }
}
