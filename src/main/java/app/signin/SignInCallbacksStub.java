/*
 * Handles incoming binder transactions under the ISignInCallbacks descriptor and unpacks each
 * one's arguments by transaction code. Code 8 decodes a SignInResult and passes it to onResult.
 * Codes 3, 4, 6, 7 and 9 read their arguments from the parcel and are acknowledged. Subclasses
 * supply onResult.
 */
package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import ipc.binder.ParcelHelper;
import ipc.binder.RemoteStub;
import com.google.android.gms.common.ConnectionResult;

public abstract class SignInCallbacksStub extends RemoteStub implements SignInCallbacks {

    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    final protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        ScopesResult scopesResult = null;
        Status status;
        // Arguments are read in the order the sender wrote them. For example, in code 7 the Status
        // comes before the account, and in code 3 the ConnectionResult comes before the
        // SignInResponse.
        switch (code) {
            case 3:
                ConnectionResult account = (ConnectionResult) ParcelHelper.readTypedObject(data, ConnectionResult.CREATOR);
                SignInResponse signInResponse = (SignInResponse) ParcelHelper.readTypedObject(data, SignInResponse.CREATOR);
                break;
            case 4:
            case 6:
                status = (Status) ParcelHelper.readTypedObject(data, Status.CREATOR);
                break;
            case 7:
                status = (Status) ParcelHelper.readTypedObject(data, Status.CREATOR);
                GoogleSignInAccount signInAccount = (GoogleSignInAccount) ParcelHelper.readTypedObject(data, GoogleSignInAccount.CREATOR);
                break;
            case 8:
                SignInResult signInResult = (SignInResult) ParcelHelper.readTypedObject(data, SignInResult.CREATOR);
                onResult(signInResult);
                break;
            case 9:
                scopesResult = (ScopesResult) ParcelHelper.readTypedObject(data, ScopesResult.CREATOR);
                break;
            // An unrecognised code returns false at once and writes nothing to the reply.
            default:
                return false;
        }
        // Every handled code writes a no-exception reply before returning true.
        reply.writeNoException();
        return true;
    }

}
