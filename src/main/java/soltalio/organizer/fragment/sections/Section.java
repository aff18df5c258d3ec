package soltalio.organizer.fragment.sections;

import java.util.ArrayList;

import app.data.model.ItemSummary;

import app.util.DisplayUtils;

/**
 * 	Instances of {@link Section} are used within lists, like {@link androidx.recyclerview.widget.RecyclerView},
 * 	to indicate characteristics about the display or state of section IDs within the list.
 * <p>
 * 	A {@link Section} references a single section ID, along with its user data.
 * 	Other properties include color, whether it is expanded in the list, a reference
 * 	to its parent section
 */
public class Section {
	public final long id;
	public final ItemSummary summary;
	public final Section parent;
	public final int depth;
	public final Integer color;
	ArrayList children;
	public boolean expanded;

	public Section(ItemSummary itemSummary, Section parent) {
		this.id = itemSummary.id;
		this.summary = itemSummary;
		this.parent = parent;
		// Root sections have depth 0, and each child is one deeper than its parent.
		this.depth = parent != null ? parent.depth + 1 : 0;
		// An item without its own color takes a faded copy of the parent's color. It stays null
		// when the parent has no color.
		Integer c = itemSummary.color;
		if (c == null) {
			c = parent != null && parent.color != null
					? DisplayUtils.fadeColor(parent.color, 1)
					: null;
		}
		this.color = c;
	}
}
