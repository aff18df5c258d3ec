package res.ids;

/**
 * Holds a resource identifier.
 */
public abstract class LayoutIds {

	/**
	 * Compile-time constant, so callers inline it; changing it means recompiling them.
	 */
	public static final int LAYOUT_RES_ID = 2130968782;
	
}
