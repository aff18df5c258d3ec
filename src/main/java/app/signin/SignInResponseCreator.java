/*
 * Decodes a SignInResponse by reading tagged fields until the object end, then passes the values
 * to the constructor. The local names do not match their contents, so go by which field id fills
 * each one.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel source) {
        // Despite its name, this holds field 2, the result code; it stays 0 if absent.
        int headerEndPosition = 0;
        Intent intent = null;
        // Despite its name, this holds field 1, the status code; it stays 0 if absent.
        int headerDataStartPosition = 0;

        int headerCode;
        int headerLength;
        int objectEnd = ParcelReader.validateObjectHeader(source);

        while(source.dataPosition() < objectEnd) {
            headerCode = ParcelReader.readHeader(source);
            // This is the field id, not a length. The nested ifs branch on it: 1 is the status, 2
            // the result code, 3 the Intent, and anything else is skipped.
            headerLength = ParcelReader.getFieldId(headerCode);
            if (headerLength != 1) {
                if (headerLength != 2) {
                    if (headerLength != 3) {
                        ParcelReader.skipUnknownField(source, headerCode);
                    } else {
                        intent = (Intent)ParcelReader.createParcelable(source, headerCode, Intent.CREATOR);
                    }
                } else {
                    headerEndPosition = ParcelReader.readInt(source, headerCode);
                }
            } else {
                headerDataStartPosition = ParcelReader.readInt(source, headerCode);
            }
        }

        ParcelReader.ensureAtEnd(source, objectEnd);
        // The arguments follow the constructor order: the status code from field 1, the result
        // code from field 2, then the Intent, which is null if field 3 was missing.
        return new SignInResponse(headerDataStartPosition, headerEndPosition, intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResponse[size];
    }
}
