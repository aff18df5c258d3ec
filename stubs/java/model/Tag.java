package model;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Stand-in for the Play services sign-in client's ResolveAccountResponse, which play-services-base
 * ships only under an obfuscated internal name: the service's answer to an account resolution,
 * received inside app.signin.SignInResult. Field ids 1 version, 2 account accessor binder,
 * 3 connection result, 4 save-default-account flag, 5 from-cross-client-auth flag.
 */
public final class Tag extends AbstractSafeParcelable {

    /**
     * These fields have no getters here, so other code can read them only by writing the object to
     * a parcel and reading it back; the Play services class exposes them through getters such as
     * getConnectionResult and isFromCrossClientAuth.
     */
    private final int versionCode;
    private final IBinder accountAccessor;
    private final ConnectionResult connectionResult;
    private final boolean saveDefaultAccount;
    private final boolean fromCrossClientAuth;

    Tag(int versionCode, IBinder accountAccessor, ConnectionResult connectionResult,
            boolean saveDefaultAccount, boolean fromCrossClientAuth) {
        this.versionCode = versionCode;
        this.accountAccessor = accountAccessor;
        this.connectionResult = connectionResult;
        this.saveDefaultAccount = saveDefaultAccount;
        this.fromCrossClientAuth = fromCrossClientAuth;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, versionCode);
        SafeParcelWriter.writeIBinder(dest, 2, accountAccessor, false);
        SafeParcelWriter.writeParcelable(dest, 3, connectionResult, flags, false);
        SafeParcelWriter.writeBoolean(dest, 4, saveDefaultAccount);
        SafeParcelWriter.writeBoolean(dest, 5, fromCrossClientAuth);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }

    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel source) {
            int end = SafeParcelReader.validateObjectHeader(source);
            int versionCode = 0;
            IBinder accountAccessor = null;
            ConnectionResult connectionResult = null;
            boolean saveDefaultAccount = false;
            boolean fromCrossClientAuth = false;
            while (source.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(source);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        versionCode = SafeParcelReader.readInt(source, header);
                        break;
                    case 2:
                        accountAccessor = SafeParcelReader.readIBinder(source, header);
                        break;
                    case 3:
                        connectionResult = SafeParcelReader.createParcelable(source, header, ConnectionResult.CREATOR);
                        break;
                    case 4:
                        saveDefaultAccount = SafeParcelReader.readBoolean(source, header);
                        break;
                    case 5:
                        fromCrossClientAuth = SafeParcelReader.readBoolean(source, header);
                        break;
                    default:
                        SafeParcelReader.skipUnknownField(source, header);
                }
            }
            SafeParcelReader.ensureAtEnd(source, end);
            return new Tag(versionCode, accountAccessor, connectionResult, saveDefaultAccount, fromCrossClientAuth);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
