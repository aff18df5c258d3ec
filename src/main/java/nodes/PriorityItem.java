package nodes;

/**
 * A row of the task priority spinner: the priority value (0 none to 5), its label string, its
 * icon and a tint for the icon, where 0 leaves the icon as drawn.
 */
public class PriorityItem {

	public final int value;
	public final int label;
	public final int iconRes;
	public final int tint;

	public PriorityItem(int value, int label, int iconRes, int tint) {
		this.value = value;
		this.label = label;
		this.iconRes = iconRes;
		this.tint = tint;
	}

}
