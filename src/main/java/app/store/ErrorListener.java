/*
 * Callback that receives an exception together with an untyped context object, which may be null.
 */
package app.store;

public interface ErrorListener {
	void onError(Exception error, Object context);
}
