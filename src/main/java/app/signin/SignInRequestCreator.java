/*
 * Reads a SignInRequest from a parcel by walking its tagged fields up to the object end. Id 1
 * becomes the session id and id 2 a nested CategoryRef.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import model.CategoryRef;
import parcel.ParcelReader;

public final class SignInRequestCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        int resultLength = ParcelReader.validateObjectHeader(source);
        CategoryRef resolveAccountRequest = null;

        // These defaults hold when a field is absent: session id 0 and a null request.
        int sessionId = 0;
        while(source.dataPosition() < resultLength) {
            int headerCode = ParcelReader.readHeader(source);
            int fieldId = ParcelReader.getFieldId(headerCode);
            // The nested ifs work as a switch on the field id; any id other than 1 or 2 is skipped
            // rather than treated as an error.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    ParcelReader.skipUnknownField(source, headerCode);
                } else {
                    resolveAccountRequest = (CategoryRef) ParcelReader.createParcelable(source, headerCode, CategoryRef.CREATOR);
                }
            } else {
                sessionId = ParcelReader.readInt(source, headerCode);
            }
        }

        ParcelReader.ensureAtEnd(source, resultLength);
        return new SignInRequest(sessionId, resolveAccountRequest);
    }

    @Override
    public Object[] newArray(int size) {
        return new SignInRequest[size];
    }
}
