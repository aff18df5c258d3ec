package state;

/**
 * A container for state that is qualified by an integer code.
 */
public abstract class IntState {
	
	/**
	 * The code qualifying the state.
	 */
	public final int code;
	
	/**
	 * Initialises an instance using the specified code.
	 * 
	 * @param code
	 *		the code qualifying the state
	 */
	public IntState(int code) {
		// Fixed at construction and final, so an instance keeps one code.
		this.code = code;
	}
	
}
