/*
 * A parcelable sign-in response with a status code, a result code and an Intent, written as tagged
 * fields 1, 2 and 3. SignInResponseCreator reads it back, and the callbacks stub decodes one for
 * transaction code 3.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class SignInResponse extends ParcelableBase {
    final int statusCode;
    private int resultCode;
    private Intent data;

    SignInResponse(int statusCode, int resultCode, Intent data) {
        this.statusCode = statusCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerStartPosition = ParcelWriter.beginObjectHeader(dest);
        // The field ids here must match the ones SignInResponseCreator checks, or the values land
        // in the wrong fields.
        ParcelWriter.writeInt(dest, 1, this.statusCode);
        ParcelWriter.writeInt(dest, 2, this.resultCode);
        ParcelWriter.writeParcelable(dest, 3, this.data, flags, false);
        ParcelWriter.finishObjectHeader(dest, headerStartPosition);
    }

    public final static Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
}
