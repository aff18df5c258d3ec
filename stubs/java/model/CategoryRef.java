package model;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Stand-in for the Play services sign-in client's ResolveAccountRequest, which play-services-base
 * ships only under an obfuscated internal name: the account to resolve, the sign-in session id and
 * the signed-in account, sent inside app.signin.SignInRequest. Field ids 1 version, 2 account,
 * 3 session id, 4 signed-in account.
 */
public final class CategoryRef extends AbstractSafeParcelable {

    private final int versionCode;
    private final Account account;
    private final int sessionId;
    private final GoogleSignInAccount signInAccount;

    public CategoryRef(Account account, int sessionId, GoogleSignInAccount signInAccount) {
        this(2, account, sessionId, signInAccount);
    }

    CategoryRef(int versionCode, Account account, int sessionId, GoogleSignInAccount signInAccount) {
        this.versionCode = versionCode;
        this.account = account;
        this.sessionId = sessionId;
        this.signInAccount = signInAccount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, versionCode);
        SafeParcelWriter.writeParcelable(dest, 2, account, flags, false);
        SafeParcelWriter.writeInt(dest, 3, sessionId);
        SafeParcelWriter.writeParcelable(dest, 4, signInAccount, flags, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }

    public static final Parcelable.Creator<CategoryRef> CREATOR = new Parcelable.Creator<CategoryRef>() {
        @Override
        public CategoryRef createFromParcel(Parcel source) {
            int end = SafeParcelReader.validateObjectHeader(source);
            int versionCode = 0;
            Account account = null;
            int sessionId = 0;
            GoogleSignInAccount signInAccount = null;
            while (source.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(source);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        versionCode = SafeParcelReader.readInt(source, header);
                        break;
                    case 2:
                        account = SafeParcelReader.createParcelable(source, header, Account.CREATOR);
                        break;
                    case 3:
                        sessionId = SafeParcelReader.readInt(source, header);
                        break;
                    case 4:
                        signInAccount = SafeParcelReader.createParcelable(source, header, GoogleSignInAccount.CREATOR);
                        break;
                    default:
                        SafeParcelReader.skipUnknownField(source, header);
                }
            }
            SafeParcelReader.ensureAtEnd(source, end);
            return new CategoryRef(versionCode, account, sessionId, signInAccount);
        }

        @Override
        public CategoryRef[] newArray(int size) {
            return new CategoryRef[size];
        }
    };
}
