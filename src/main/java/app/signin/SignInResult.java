/*
 * A parcelable sign-in result with an int code, a ConnectionResult and a Tag, written as tagged
 * fields 1 to 3 and rebuilt by SignInResultCreator. The callbacks stub delivers one to onResult
 * for transaction code 8. Getters expose the two nested objects.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import model.Tag;
import parcel.ParcelWriter;
import parcel.ParcelableBase;
import com.google.android.gms.common.ConnectionResult;

public final class SignInResult extends ParcelableBase {

    /**
     * This field is package-visible with no getter, and it is stored as field 1 in the parcel.
     */
    final int code;
    private final ConnectionResult account;
    private final Tag credential;

    SignInResult(int code, ConnectionResult account, Tag credential) {
        this.code = code;
        this.account = account;
        this.credential = credential;
    }

    public final ConnectionResult getAccount() {
        return account;
    }

    public final Tag getCredential() {
        return credential;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerStartPosition = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeInt(dest, 1, this.code);
        ParcelWriter.writeParcelable(dest, 2, this.account, flags, false);
        ParcelWriter.writeParcelable(dest, 3, this.credential, flags, false);
        ParcelWriter.finishObjectHeader(dest, headerStartPosition);
    }

    public final static Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
}
