package nodes;

import app.data.model.ItemSummary;

// Item Chain Node
public class ChainNode {

	public final ItemSummary payload; // Элемент
	public final ChainNode parent; // Хранит ссылку на родительский узел цепочки
	public final int depth; // Хранит уровень вложеннгого элемента
	public final long timestamp; // Хранит id элемента
	final Integer cachedId;

	public ChainNode(final ItemSummary target_payload, final ChainNode parent_node) {
		payload = target_payload;
		parent = parent_node;
		// Reads payload.id, so a null payload throws here.
		timestamp = payload.id;
		// Root nodes have depth 0; each child is one deeper than its parent.
		depth = parent == null ? 0 : parent.depth + 1;
		// Always null for nodes built by this constructor.
		cachedId = null;
	}

}
