package state;

/**
 * A container for the state that is qualified by 1.
 */
public class OneState
		extends IntState {
	
	/**
	 * Initialises an instance.
	 */
	public OneState() {
		// Always code 1.
		super(1);
	}
	
}
