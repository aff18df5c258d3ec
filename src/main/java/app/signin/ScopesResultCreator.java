/*
 * Rebuilds a ScopesResult from a parcel. It reads tagged fields until it reaches the object end
 * given by the header, mapping id 1 to the scope list and id 2 to the account name, the same ids
 * ScopesResult writes.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import parcel.ParcelReader;

public final class ScopesResultCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        int resultLength = ParcelReader.validateObjectHeader(source);
        ArrayList scopes = null;
        String accountName = null;
        // Fields may arrive in any order. Unknown ids are skipped, not rejected, and an absent
        // field leaves its value null.
        while(source.dataPosition() < resultLength) {
            int headerCode = ParcelReader.readHeader(source);
            switch (ParcelReader.getFieldId(headerCode)) {
                case 1:
                    scopes = ParcelReader.createStringList(source, headerCode);
                    break;
                case 2:
                    accountName = ParcelReader.createString(source, headerCode);
                    break;
                default:
                    ParcelReader.skipUnknownField(source, headerCode);
            }
        }
        ParcelReader.ensureAtEnd(source, resultLength);
        return new ScopesResult(scopes, accountName);
    }

    @Override
    public Object[] newArray(int size) {
        return new ScopesResult[size];
    }
}
