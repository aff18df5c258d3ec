package nodes;

/**
 * A row of the task action mode spinner (list or menu): the mode, its label string and its icon.
 */
public class ActionItem {

	public final int type;
	public final int label;
	public final int iconRes;

	public ActionItem(int type, int label, int iconRes) {
		this.type = type;
		this.label = label;
		this.iconRes = iconRes;
	}

}
