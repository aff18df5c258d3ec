/*
 * An abstract base that adds nothing to the sign-in callbacks stub; subclasses implement onResult.
 */
package app.signin;

public abstract class AbstractSignInCallbacks extends SignInCallbacksStub {

}
