/*
 * A parcelable that holds a list of scope strings and an account name. It is written as a
 * header-delimited object with field ids 1 and 2, so that ScopesResultCreator can read the fields
 * back by id.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class ScopesResult extends ParcelableBase {

    private final List scopes;
    private final String accountName;

    public ScopesResult(List scopes, String accountName) {
        this.scopes = scopes;
        this.accountName = accountName;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The position returned here must be passed to finishObjectHeader after both fields are
        // written, which closes the object.
        int headerStartPosition = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeStringList(dest, 1, this.scopes, false);
        ParcelWriter.writeString(dest, 2, this.accountName, false);
        ParcelWriter.finishObjectHeader(dest, headerStartPosition);
    }

    public final static Parcelable.Creator<ScopesResult> CREATOR = new ScopesResultCreator();
}
