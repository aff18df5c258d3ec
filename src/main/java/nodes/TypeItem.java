package nodes;

/**
 * A row of the task action type spinner: the action type, its label string and its icon.
 */
public class TypeItem {

	public final int type;
	public final int label;
	public final int iconRes;

	public TypeItem(int type, int label, int iconRes) {
		this.type = type;
		this.label = label;
		this.iconRes = iconRes;
	}

}
