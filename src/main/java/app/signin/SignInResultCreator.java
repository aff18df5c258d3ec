/*
 * Rebuilds a SignInResult from a parcel. It reads tagged fields up to the object end given by the
 * header, and maps each id to the value SignInResult writes under that id.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import model.Tag;
import parcel.ParcelReader;
import com.google.android.gms.common.ConnectionResult;

public final class SignInResultCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel dest) {
        // Despite its name, this is the end position used as the loop bound against dataPosition
        // and later passed to ensureAtEnd.
        int headerDataLength = ParcelReader.validateObjectHeader(dest);
        ConnectionResult account = null;
        // These defaults hold when a field is absent: code 0, and a null account and credential.
        int code = 0;
        Tag credential = null;
        // The parameter named dest is the source being read.
        while(dest.dataPosition() < headerDataLength) {
            int headerCode = ParcelReader.readHeader(dest);
            switch (ParcelReader.getFieldId(headerCode)) {
                case 1:
                    code = ParcelReader.readInt(dest, headerCode);
                    break;
                case 2:
                    account = (ConnectionResult) ParcelReader.createParcelable(dest, headerCode, ConnectionResult.CREATOR);
                    break;
                case 3:
                    credential = (Tag) ParcelReader.createParcelable(dest, headerCode, Tag.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(dest, headerCode);
            }
        }
        ParcelReader.ensureAtEnd(dest, headerDataLength);
        return new SignInResult(code, account, credential);
    }

    @Override
    public Object[] newArray(int size) {
        return new SignInResult[size];
    }
}
