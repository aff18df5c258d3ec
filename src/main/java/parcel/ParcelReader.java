package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/**
 * Reads objects written by {@link ParcelWriter}. Each field starts with a header int that holds
 * the field id and the field's length; the creators loop over headers until the object's end.
 */
public final class ParcelReader {

    private ParcelReader() {
    }

    /** @return the object's end position in the parcel */
    public static int validateObjectHeader(Parcel source) {
        return SafeParcelReader.validateObjectHeader(source);
    }

    public static int readHeader(Parcel source) {
        return SafeParcelReader.readHeader(source);
    }

    public static int getFieldId(int header) {
        return SafeParcelReader.getFieldId(header);
    }

    public static void skipUnknownField(Parcel source, int header) {
        SafeParcelReader.skipUnknownField(source, header);
    }

    /** Throws when the read position is not exactly {@code end}. */
    public static void ensureAtEnd(Parcel source, int end) {
        SafeParcelReader.ensureAtEnd(source, end);
    }

    public static int readInt(Parcel source, int header) {
        return SafeParcelReader.readInt(source, header);
    }

    public static String createString(Parcel source, int header) {
        return SafeParcelReader.createString(source, header);
    }

    public static ArrayList<String> createStringList(Parcel source, int header) {
        return SafeParcelReader.createStringList(source, header);
    }

    public static <T extends Parcelable> T createParcelable(Parcel source, int header, Parcelable.Creator<T> creator) {
        return SafeParcelReader.createParcelable(source, header, creator);
    }
}
