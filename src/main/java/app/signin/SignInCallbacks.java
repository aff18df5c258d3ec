/*
 * A binder interface through which a sign-in result is delivered by onResult.
 */
package app.signin;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {

    void onResult(SignInResult result);
}
