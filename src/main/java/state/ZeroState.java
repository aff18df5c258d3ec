package state;

/**
 * A container for the state that is qualified by 0.
 */
public class ZeroState
		extends IntState {
	
	/**
	 * Initialises an instance.
	 */
	public ZeroState() {
		// Always code 0.
		super(0);
	}
	
}
