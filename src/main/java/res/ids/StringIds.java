package res.ids;

/**
 * Holds a resource identifier.
 */
public abstract class StringIds {

	/**
	 * Compile-time constant, so callers inline it; changing it means recompiling them.
	 */
	public static final int STRING_RES_ID = 2131821287; 
	
}
