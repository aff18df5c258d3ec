/*
 * A parcelable request that carries an int session id and a CategoryRef, written as tagged fields
 * 1 and 2 for SignInRequestCreator to read back. The constructor is package-private, so requests
 * are built inside app.signin.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import model.CategoryRef;
import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class SignInRequest extends ParcelableBase {
    final int sessionId;
    final CategoryRef request;

    SignInRequest(int sessionId, CategoryRef request) {
        this.sessionId = sessionId;
        this.request = request;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerStartPosition = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeInt(dest, 1, this.sessionId);
        // The flags are passed through, so the nested CategoryRef is written with the same parcel
        // flags as this object.
        ParcelWriter.writeParcelable(dest, 2, request, flags, false);
        ParcelWriter.finishObjectHeader(dest, headerStartPosition);
    }

    public final static Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();
}
