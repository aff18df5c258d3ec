/*
 * Shows a flat list of Section rows in a RecyclerView and forwards every row interaction to one
 * optional SectionListener. Each holder stores itself as the tag of its clickable views, so the
 * shared listener lambdas read the holder back from the touched view and pass it through a
 * dispatch method. The item list changes only through insertItems, moveItem, removeItems and
 * setItems, each sending the matching RecyclerView notification. editMode and filterMode are read
 * during bind, so new values show only on rows bound afterwards.
 */
package soltalio.organizer.fragment.sections;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.data.model.ItemSummary;

import app.util.DisplayUtils;

import app.util2.ColorUtils;
import app.util2.ContextUtils;
import app.util2.ListUtils;

import soltalio.organizer.R;

import java.util.ArrayList;
import java.util.Collections;

import theme.Colors;

public class SectionsAdapter
		extends RecyclerView.Adapter {

	/**
	 * Holds one row's views plus the Section last bound to it; listeners are attached once here
	 * and reused, while node and the view tags change on every bind.
	 */
	public class SectionViewHolder
			extends RecyclerView.ViewHolder {

		final View contentContainer;
		final View colorView;
		final ImageView filterImage;
		final RelativeLayout expandCollapseContainer;
		final ImageView expandCollapseImage;
		final TextView nameView;
		final TextView descriptionView;
		final ImageView filterIndicator;
		final ImageButton actionButton;
		final ImageView dragHandle;
		final View separatorView;
		public Section node;

		SectionViewHolder(View itemView) {
			super(itemView);
			// These shared listeners recover this holder from the view tag, which bind sets, not
			// from the listener itself.
			itemView.setOnClickListener(itemClickListener);
			itemView.setOnLongClickListener(itemLongClickListener);
			contentContainer = itemView.findViewById(R.id.liss_content_container);
			colorView = itemView.findViewById(R.id.liss_color_view);
			filterImage = (ImageView)itemView.findViewById(R.id.liss_filter_image_view);
			expandCollapseContainer = (RelativeLayout)itemView.findViewById(R.id.liss_expand_collapse_container);
			expandCollapseContainer.setOnClickListener(expandClickListener);
			expandCollapseContainer.setOnLongClickListener(expandLongClickListener);
			expandCollapseImage = (ImageView)itemView.findViewById(R.id.liss_expand_collapse_image_view);
			nameView = (TextView)itemView.findViewById(R.id.liss_item_name);
			descriptionView = (TextView)itemView.findViewById(R.id.liss_item_description);
			filterIndicator = (ImageView)itemView.findViewById(R.id.liss_filter_image_view);
			actionButton = (ImageButton)itemView.findViewById(R.id.liss_section_action_button);
			actionButton.setOnClickListener(actionClickListener);
			actionButton.setOnLongClickListener(actionLongClickListener);
			dragHandle = (ImageView)itemView.findViewById(R.id.liss_drag_image_view);
			dragHandle.setOnTouchListener(dragTouchListener);
			separatorView = itemView.findViewById(R.id.liss_separator_view);
			// The separator color does not vary per row, so it is set once at creation instead of
			// in bind.
			separatorView.setBackgroundColor(separatorColor);
		}

		void bind(final Section section) {

			//	set section and tag view
			this.node = section;
			// The tags let the adapter-wide click handlers find this holder, and through node the
			// section, from the view alone.
			itemView.setTag(this);

			//	determine display colors, etc
			ItemSummary itemSummary = section.summary;
			contentContainer.setBackgroundColor(Color.TRANSPARENT);
			colorView.setBackgroundColor(section.color != null ? section.color : DisplayUtils.transparent);
			filterImage.setVisibility(filterMode && itemSummary.hasFlags() ? View.VISIBLE : View.GONE);
			expandCollapseContainer.setTag(this);
			setIndent(section.depth);
			// Level 0 sections show a fixed drawable instead of the expand arrow, and toggleExpand
			// likewise ignores them.
			expandCollapseImage.setImageResource(
					itemSummary.level == 0 ? R.drawable.pri_0_0 : R.drawable.ic_action_expand_task);
			// Setting rotation directly, not animating, keeps a recycled row from keeping the
			// arrow angle of the section it showed before.
			expandCollapseImage.setRotation(section.expanded ? 90.0f : 0.0f);
			int paintFlags = itemSummary.level > 0 ? Paint.FAKE_BOLD_TEXT_FLAG : 0;
			nameView.setText(itemSummary.title);
			nameView.setPaintFlags(paintFlags);
			nameView.setTextColor(primaryTextColor);
			// A null or empty description hides the view entirely rather than leaving a blank
			// line.
			boolean hasDescription = itemSummary.description != null && !itemSummary.description.isEmpty();
			descriptionView.setText(hasDescription ? itemSummary.description : null);
			descriptionView.setPaintFlags(paintFlags);
			descriptionView.setTextColor(secondaryTextColor);
			descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
			filterIndicator.setVisibility(filterMode && itemSummary.hasFlags() ? View.VISIBLE : View.GONE);
			// Row tint comes from the section color with alpha halved and capped at 48: alpha 255
			// gives min(48, 127) = 48, alpha 80 gives 40. Transparent is left as is.
			int c = section.color != null ? section.color : DisplayUtils.transparent;
			if (c != DisplayUtils.transparent) {
				int a = Color.alpha(c);
				int max_a = 48;		//	cap the alpha value that can be applied from section color
				a = Math.min(max_a, a / 2);
				c = Color.argb(
						a, Color.red(c), Color.green(c), Color.blue(c));
			}
			// Lightness is judged on the tinted color actually set as the row background below,
			// and picks a gray or white options icon to match.
			boolean isLightBackground = ColorUtils.isLight(c);
			// INVISIBLE rather than GONE keeps the space reserved, so text width stays the same
			// between edit and normal mode.
			actionButton.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
			if (!editMode) {
				actionButton.setImageResource(
						isLightBackground ? R.drawable.ic_action_options_light_gray : R.drawable.ic_action_options_white);
				actionButton.setTag(this);
			}
			dragHandle.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
			if (editMode) {
				dragHandle.setTag(this);
				dragHandle.setFocusable(true);
				dragHandle.setClickable(true);
			}
			itemView.setBackgroundColor(c);
		}

		/**
		 * Indent is 12 + 16 per depth level in dp, scaled by density: depth 2 at density 2.0 gives
		 * a 44 * 2 = 88 px left margin on the arrow and (44 + 38) * 2 = 164 px on the separator,
		 * so the separator starts past the arrow.
		 */
		void setIndent(int d) {
			int indentSp = 12 + d * 16;
			float m = density;
			RelativeLayout.LayoutParams layoutParams =
					(RelativeLayout.LayoutParams)expandCollapseImage.getLayoutParams();
			layoutParams.setMargins((int)(indentSp * m), 0, (int)(6.0f * m), 0);
			expandCollapseImage.setLayoutParams(layoutParams);
			ViewGroup.MarginLayoutParams separatorLayoutParams =
					(ViewGroup.MarginLayoutParams)separatorView.getLayoutParams();
			separatorLayoutParams.setMargins((int)((indentSp + 32 + 6) * m), 0, 0, 0);
		}
	}

	/**
	 * Backing list for all rows; getItems returns this same list, so a caller that edits it
	 * directly must send its own notifications.
	 */
	final ArrayList<Section> items = new ArrayList<>();

	/**
	 * Every callback receives the holder, so the listener can read the bound Section from
	 * holder.node.
	 */
	public interface SectionListener {
		void onExpand(SectionViewHolder holder);
		void onCollapse(SectionViewHolder holder);
		void onExpandLongClick(SectionViewHolder holder);
		void onItemClick(SectionViewHolder holder);
		void onItemLongClick(SectionViewHolder holder);
		void onDragStart(SectionViewHolder holder);
		void onActionClick(SectionViewHolder holder);
		void onActionLongClick(SectionViewHolder holder);
	}
	/**
	 * One lambda instance per adapter, shared by all holders; each only unwraps the view and
	 * delegates.
	 */
	final View.OnClickListener itemClickListener = v -> SectionsAdapter.this.onItemClick(v);
	final View.OnLongClickListener itemLongClickListener = v -> SectionsAdapter.this.onItemLongClick(v);
	final View.OnClickListener expandClickListener = v -> SectionsAdapter.this.onExpandClick(v);
	final View.OnLongClickListener expandLongClickListener = v -> SectionsAdapter.this.onExpandLongClick(v);
	final View.OnClickListener actionClickListener = v -> SectionsAdapter.this.onActionClick(v);
	final View.OnLongClickListener actionLongClickListener = v -> SectionsAdapter.this.onActionLongClick(v);
	final View.OnTouchListener dragTouchListener = (v, e) -> SectionsAdapter.this.onDragTouch(v, e);

	final Context context;
	final LayoutInflater inflater;
	final float density;
	final int separatorColor;
	final int primaryTextColor;
	final int secondaryTextColor;

	/**
	 * When null, taps and drags are ignored, though long clicks are still reported as consumed.
	 */
	SectionsAdapter.SectionListener listener;
	boolean editMode;
	boolean filterMode;

	public SectionsAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.density = ContextUtils.getDensity(context);
		this.separatorColor = Colors.getSeparatorColor(context);
		this.primaryTextColor = Colors.getTextColor(context);
		this.secondaryTextColor = ContextCompat.getColor(context, R.color.gray_7);
	}

	private void onItemClick(View v) {
		dispatchItemClick((SectionViewHolder)v.getTag());
	}

	private boolean onItemLongClick(View v) {
		return dispatchItemLongClick((SectionViewHolder)v.getTag());
	}

	private void onExpandClick(View v) {
		toggleExpand((SectionViewHolder)v.getTag());
	}

	private boolean onExpandLongClick(View v) {
		return dispatchExpandLongClick((SectionViewHolder)v.getTag());
	}

	private void onActionClick(View v) {
		dispatchActionClick((SectionViewHolder)v.getTag());
	}

	private boolean onActionLongClick(View v) {
		return dispatchActionLongClick((SectionViewHolder)v.getTag());
	}

	private boolean onDragTouch(View v, MotionEvent e) {
		return handleDragTouch(v, e);
	}

	public ArrayList<Section> getItems() {
		return items;
	}

	public int indexOf(Section section) {
		return items.indexOf(section);
	}

	/**
	 * A notification is sent only when ListUtils reports success, covering as many rows as the
	 * passed list holds.
	 */
	public boolean insertItems(int insertAtIndex, ArrayList<Section> items) {
		boolean success = ListUtils.insertAll(this.items, insertAtIndex, items);
		if (success) {
			notifyItemRangeInserted(insertAtIndex, items.size());
		}
		return success;
	}

	/**
	 * Both indices must be within [0, size). Equal valid indices return true with no notification.
	 */
	public boolean moveItem(int fromIndex, int toIndex) {
		boolean success = false;
		if (fromIndex >= 0
				&& toIndex >= 0
				&& fromIndex < items.size()
				&& toIndex < items.size()) {
			success = true;
		}
		if (success && fromIndex != toIndex) {
			// Adjacent swaps shift the item one slot at a time: moving 1 to 3 in [A,B,C,D] swaps
			// (1,2) then (2,3), giving [A,C,D,B], which matches the single notifyItemMoved below.
			if (fromIndex < toIndex) {
				for (int i = fromIndex; i < toIndex; i++) {
					Collections.swap(items, i, i + 1);
				}
			} else {
				for (int i = fromIndex; i > toIndex; i--) {
					Collections.swap(items, i, i - 1);
				}
			}
			notifyItemMoved(fromIndex, toIndex);
		}
		return success;
	}

	void dispatchActionClick(SectionViewHolder holder) {
		if (listener != null) {
			listener.onActionClick(holder);
		}
	}

	/**
	 * Returns true even without a listener so the long press never also fires the click.
	 */
	boolean dispatchActionLongClick(SectionViewHolder holder) {
		if (listener != null) {
			listener.onActionLongClick(holder);
		}

		//	consume the long click
		return true;
	}

	boolean dispatchItemLongClick(SectionViewHolder holder) {
		if (listener != null) {
			listener.onItemLongClick(holder);
		}

		//	consume the long click
		return true;
	}

	public void bindItem(SectionViewHolder viewHolder, int position) {
		viewHolder.bind(items.get(position));
	}

	@Override
	public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.list_item_sections_section, parent, false);
		return new SectionViewHolder(view);
	}

	/**
	 * Only ACTION_DOWN starts a drag; returning false lets the rest of the touch sequence reach
	 * other handlers.
	 */
	boolean handleDragTouch(View v, MotionEvent event) {
		if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
			if (listener != null) {
				listener.onDragStart((SectionViewHolder) v.getTag());
			}
		}
		//	do not consume the event
		return false;
	}

	void dispatchItemClick(SectionViewHolder holder) {
		if (listener != null) {
			listener.onItemClick(holder);
		}
	}

	/**
	 * Rows not yet bound have no node and are skipped, but the long click is still consumed.
	 */
	boolean dispatchExpandLongClick(SectionViewHolder holder) {
		if (holder.node != null) {
			if (listener != null) {
				listener.onExpandLongClick(holder);
			}
		}
		return true;
	}

	/**
	 * Section.expanded is not changed here; the listener's onExpand or onCollapse must update it,
	 * otherwise the next bind resets the arrow to the old angle. The 150 ms rotation starts before
	 * the callback runs.
	 */
	void toggleExpand(SectionViewHolder holder) {
		if (listener != null) {
			if (holder.node.summary.level > 0) {
				if (holder.node.expanded) {
					holder.expandCollapseImage.animate().rotation(0.0f).setDuration(150).start();
					listener.onCollapse(holder);
				} else {
					holder.expandCollapseImage.animate().rotation(90.0f).setDuration(150).start();
					listener.onExpand(holder);
				}
			}
		}
	}

	/**
	 * A length of zero or less changes nothing and returns true.
	 */
	public boolean removeItems(int firstIndex, int length) {
		boolean success = true;
		if (length > 0) {
			success = ListUtils.removeRange(items, firstIndex, length);
			if (success) {
				notifyItemRangeRemoved(firstIndex, length);
			}
		}
		return success;
	}

	/**
	 * No notification is sent, so rows already on screen keep their old look until the caller
	 * refreshes them.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void setFilterMode(boolean filterMode) {
		this.filterMode = filterMode;
	}

	/**
	 * The contents are copied into the adapter's own list, so later changes to the passed list do
	 * not affect it; every row is then redrawn.
	 */
	public void setItems(ArrayList<Section> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public void setListener(final SectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		this.bindItem((SectionViewHolder)holder, position);
	}
}
