/*
 * Shows a flat list of ListItem rows in a RecyclerView and picks one of three row layouts from
 * each item's viewType: 1 is a section header, 0 is a total count and 2 is an achievement.
 * setItems replaces the whole list, and onBindViewHolder passes the item at a position to its
 * holder's bind. Each holder sets itself as the tag on its clickable views, so the four shared
 * listener fields can find the holder again and pass it to the optional Listener. Achievement rows
 * also depend on two settings flags read at construction and on userLevel, which is set from
 * outside.
 */
package soltalio.organizer.activity.achievements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.data.model.Achievement;
import app.data.model.SplitValue;
import app.format.DateFormatter;
import app.achievements.AchievementItem;
import app.achievements.DateHeaderRow;
import app.tasks.ListItem;
import app.achievements.TotalItem;
import app.util.ColorUtil;
import app.util.DisplayUtils;
import app.util2.ContextUtils;
import app.util2.StringFormat;
import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import java.util.ArrayList;

public class AchievementsAdapter extends RecyclerView.Adapter
{
	/**
	 * The settings are read only once, here, so a later change to them reaches only an adapter
	 * built after it. Every achievement row shares the converter and the default gray.
	 */
	public AchievementsAdapter(Context context)
	{
		this.timeFormatter = Organizer.getDateFormatter(context);
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		this.iconsEnabled = Organizer.getSettings(context.getApplicationContext()).isLoggingEnabled();
		this.colorsEnabled = Organizer.getSettings(context.getApplicationContext()).isImportanceEnabled();
		this.dpConverter = ContextUtils.getDipConverter(context);
		this.defaultColor = ContextCompat.getColor(context, R.color.gray_d);
	}

	private void onSectionActionClick(View view)
	{
		// The tag was set in SectionViewHolder.bind, so the click is routed to whichever item that
		// holder shows now.
		SectionViewHolder sectionVH = (SectionViewHolder) view.getTag();
		dispatchSectionClick(sectionVH);
	}

	private void onAchievementClick(View view)
	{
		AchievementViewHolder achievementVH = (AchievementViewHolder) view.getTag();
		dispatchAchievementClick(achievementVH);
	}

	private boolean onAchievementLongClick(View view)
	{
		AchievementViewHolder achievementVH = (AchievementViewHolder) view.getTag();
		return dispatchAchievementLongClick(achievementVH);
	}

	private void onLikeClick(View view)
	{
		AchievementViewHolder achievementVH = (AchievementViewHolder) view.getTag();
		dispatchLikeClick(achievementVH);
	}

	// ************************************************************************** Adapter interface

	public void bindItem(BaseViewHolder viewHolder, int position)
	{
		// getItemViewType reads the same list, so the holder handed in here was built for this
		// item's type.
		ListItem item = items.get(position);
		viewHolder.bind(item);
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		// Only view types 0, 1 and 2 get a holder, so every item must carry one of these values.
		BaseViewHolder viewHolder = null;
		switch (viewType)
		{
			case 1:
			{
				View itemView = inflater.inflate(R.layout.item_achievements_section, viewGroup, false);
				viewHolder = new SectionViewHolder(itemView);
				break;
			}

			case 0:
			{
				View itemView = inflater.inflate(R.layout.item_achievements_total, viewGroup, false);
				viewHolder = new TotalViewHolder(itemView);
				break;
			}

			case 2:
			{
				View itemView = inflater.inflate(R.layout.item_achievements_achievement, viewGroup, false);
				viewHolder = new AchievementViewHolder(itemView);
				break;
			}
		}
		return viewHolder;
	}

	/**
	 * Each callback gets the holder rather than the item. The bound item can be read from the
	 * holder's fields.
	 */
	public interface Listener
	{
		void onSectionClick(SectionViewHolder sectionVH);

		void onAchievementClick(AchievementViewHolder achievementVH);

		void onAchievementLongClick(AchievementViewHolder achievementVH);

		void onLikeClick(AchievementViewHolder achievementVH);
	}

	class SectionViewHolder extends BaseViewHolder
	{
		@Override
		void bind(ListItem item)
		{
			super.bind(item);
			// Items of view type 1 must be DateHeaderRow instances, or this cast fails.
			sectionItem = (DateHeaderRow) item;
			nameView.setText(sectionItem.title);
			// Holders are recycled, so the tag is set again on each bind to point the shared click
			// listener at this holder.
			actionButton.setTag(this);
		}

//**************************************************************
		SectionViewHolder(View itemView)
		{
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.ihts_name_text_view);
			actionButton = (ImageButton) itemView.findViewById(R.id.ihts_action_button);
			// Every section holder shares one listener. The tag set in bind tells rows apart.
			actionButton.setOnClickListener(sectionClickListener);
		}

//**************************************************************
		DateHeaderRow sectionItem;
		final TextView nameView;
		final ImageButton actionButton;
	}

	class TotalViewHolder extends BaseViewHolder
	{
		@Override
		void bind(ListItem item)
		{
			super.bind(item);
			totalItem = (TotalItem) item;
			// The localized total title is shown with a colon appended.
			titleView.setText(StringFormat.format("%s:", context.getString(R.string.title_total)));
			countView.setText(String.valueOf(totalItem.count));
		}

//**************************************************************
		TotalViewHolder(View itemView)
		{
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.lihtt_total_text_view);
			countView = (TextView) itemView.findViewById(R.id.lihtt_count_text_view);
		}

//**************************************************************
		TotalItem totalItem;
		final TextView titleView;
		final TextView countView;
	}

	public class AchievementViewHolder extends BaseViewHolder
	{
		AchievementViewHolder(View itemView)
		{
			super(itemView);
			// The listeners are attached once per holder. bind sets the tag that tells them which
			// row was clicked.
			itemView.setOnClickListener(itemClickListener);
			itemView.setOnLongClickListener(itemLongClickListener);

			priorityImage = (ImageView) itemView.findViewById(R.id.iaa_priority_image_view);
			colorView = itemView.findViewById(R.id.iaa_color_view);
			nameView = (TextView) itemView.findViewById(R.id.iaa_name_text_view);
			descriptionView = (TextView) itemView.findViewById(R.id.iaa_description_text_view);
			categoriesContainer = (LinearLayout) itemView.findViewById(R.id.iaa_time_section_categories_container);
			// The container stays hidden until the first bind makes it visible.
			categoriesContainer.setVisibility(View.GONE);
			timeView = (TextView) itemView.findViewById(R.id.iaa_time_text_view);
			sectionView = (TextView) itemView.findViewById(R.id.iaa_section_text_view);
			likeButton = (ImageButton) itemView.findViewById(R.id.iaa_like_button);
			likeButton.setOnClickListener(likeClickListener);
			iterationImage = (ImageView) itemView.findViewById(R.id.iaa_iteration_image_view);
		}

		/**
		 * The background is cleared first, so a recycled row doesn't keep an earlier tint, and is
		 * tinted again last. The tint uses half the achievement color's alpha, capped at 48: an
		 * opaque color (alpha 255) gives 127, capped to 48, and alpha 60 gives 30.
		 */
		@Override
		void bind(ListItem item)
		{
			super.bind(item);
			achievementItem = (AchievementItem) item;
			itemView.setTag(this);
			itemView.setBackgroundColor(0);

			Achievement achievement = achievementItem.achievement;

			// Priority image
			int priorityImageId = 0;
			// With icons off, the icon is always getPriorityIcon(0, 1). With icons on but colors
			// off, the real level is used with type 0. Only with both on are the achievement's own
			// type and level used.
			if (iconsEnabled)
			{
				if (colorsEnabled)
				{
					priorityImageId = DisplayUtils.getPriorityIcon(achievement.type, achievement.level);
				}
				else
				{
					priorityImageId = DisplayUtils.getPriorityIcon(0, achievement.level);
				}
			}
			else
			{
				priorityImageId = DisplayUtils.getPriorityIcon(0, 1);
			}
			priorityImage.setVisibility(View.VISIBLE);
			priorityImage.setImageResource(priorityImageId);

			// Color
			if (achievement.color != null)
			{
				colorView.setVisibility(View.VISIBLE);
				// color is a nullable boxed value and is unboxed only after the null check above.
				colorView.setBackgroundColor(achievement.color);
			}
			else
			{
				colorView.setVisibility(View.GONE);
			}

			// Name
			nameView.setText(achievement.title);

			// Description
			if (achievement.description != null)
			{
				descriptionView.setVisibility(View.VISIBLE);
				descriptionView.setText(achievement.description);
			}
			else
			{
				descriptionView.setVisibility(View.GONE);
			}

			// Time/Section
			categoriesContainer.setVisibility(View.VISIBLE);

			// Time
			timeView.setText(timeFormatter.formatTime(achievement.time, true, false));

			// Section
			String section = achievement.section;
			if (section != null)
			{
				sectionView.setVisibility(View.VISIBLE);
				sectionView.setText(section);
			}
			else
			{
				sectionView.setVisibility(View.GONE);
			}

			// The count stays 0 when splitText is null or empty, or when getSplitValues returns
			// null, so no category views are shown.
			int splitCategoriesCount = 0;
			ArrayList<SplitValue> splitValues = null;
			if (achievement.splitText != null && achievement.splitText.length() > 0)
			{
				splitValues = achievement.getSplitValues();
				if (splitValues != null)
				{
					splitCategoriesCount = splitValues.size();
				}
			}

			// The first two children are the time and section views
			int totalTVCount = splitCategoriesCount + 2;
			// Category views are created lazily, kept across binds and never removed, so the
			// container only grows. For example, 3 split values need 5 children; a container
			// holding 2 gets 3 new TextViews. A later bind with 1 value shows child 2 and hides
			// children 3 and 4.
			int tvCount = categoriesContainer.getChildCount();
			if (tvCount < totalTVCount)
			{
				// A single LayoutParams object is given to every TextView created in this pass.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_VERTICAL;
				params.setMargins(0, 0, Math.round(dpConverter.dipToPixels(4f)), 0);

				int padding = Math.round(dpConverter.dipToPixels(3f));
				while (categoriesContainer.getChildCount() < totalTVCount)
				{
					TextView categoryTextView = new TextView(context);
					categoryTextView.setHeight(Math.round(dpConverter.dipToPixels(16f)));
					categoryTextView.setLayoutParams(params);
					categoryTextView.setPadding(padding, 0, padding, 0);
					categoryTextView.setLines(1);
					categoryTextView.setMaxLines(1);
					categoryTextView.setEllipsize(TextUtils.TruncateAt.END);
					categoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
					// The value's color is applied later through GradientDrawable.setColor. If
					// this background is not a GradientDrawable, its own color stays.
					categoryTextView.setBackgroundResource(R.drawable.background_round_4);
					categoriesContainer.addView(categoryTextView);
				}
			}

			for (int index = 0; index < splitCategoriesCount; index++)
			{
				// The index is offset by 2 to skip the time and section views.
				TextView splitValueTextView = (TextView) categoriesContainer.getChildAt(index + 2);
				SplitValue splitValue = splitValues.get(index);

				splitValueTextView.setVisibility(View.VISIBLE);
				splitValueTextView.setText(splitValue.name);
				// The text color is a contrast to the value's color, and that color may be null. A
				// null color gives a gray default background instead.
				splitValueTextView.setTextColor(ColorUtil.nullableContrastColor(splitValue.version));
				int categoryColor = splitValue.version != null ? (int) splitValue.version : defaultColor;
				Drawable drawable = splitValueTextView.getBackground();
				if (drawable instanceof GradientDrawable)
				{
					((GradientDrawable) drawable).setColor(categoryColor);
				}
			}

			// This hides views left over from an earlier bind that had more split values than this
			// one.
			for (int index = totalTVCount; index < categoriesContainer.getChildCount(); index++)
			{
				View textView = categoriesContainer.getChildAt(index);
				textView.setVisibility(View.GONE);
			}

			// A user level of 6 hides the like button. Otherwise the unlike icon is shown when the
			// required level is above the user's. For example, requiredLevel 3 with userLevel 2
			// shows unlike, and requiredLevel 2 shows like.
			if (userLevel != 6)
			{
				likeButton.setVisibility(View.VISIBLE);
				likeButton.setTag(this);
				boolean isBelow = achievement.requiredLevel > userLevel;
				likeButton.setImageResource(isBelow ? R.drawable.ic_action_unlike : R.drawable.ic_action_like);
			}
			else
			{
				likeButton.setVisibility(View.GONE);
			}

			// The iteration marker is shown only when iteration is exactly 1.
			iterationImage.setVisibility(achievement.iteration == 1 ? View.VISIBLE : View.GONE);

			// Item view color
			itemView.setBackgroundColor(achievement.color != null ? Color.argb(Math.min(48, Color.alpha(achievement.color) / 2), Color.red(achievement.color), Color.green(achievement.color), Color.blue(achievement.color)) : 0);
		}

//**************************************************************
		final ImageView priorityImage;
		final View colorView;
		final TextView nameView;
		final TextView descriptionView;
		final LinearLayout categoriesContainer;
		final TextView timeView;
		final TextView sectionView;
		final ImageButton likeButton;
		final ImageView iterationImage;

		AchievementItem achievementItem;
	}

	/**
	 * Keeps the last bound item so subclasses and listeners can reach it.
	 */
	static abstract class BaseViewHolder extends RecyclerView.ViewHolder
	{
		void bind(ListItem item)
		{
			this.item = item;
		}

		BaseViewHolder(View itemView)
		{
			super(itemView);
		}

//**************************************************************
		ListItem item;
	}

//******************************************************************************
	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		// This value is what onCreateViewHolder receives to choose the layout.
		ListItem item = items.get(position);
		return item.viewType;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder baseViewHolder, int position)
	{
		bindItem((BaseViewHolder) baseViewHolder, position);
	}

	void dispatchSectionClick(SectionViewHolder sectionVH)
	{
		if (listener != null)
		{
			listener.onSectionClick(sectionVH);
		}
	}

	void dispatchAchievementClick(AchievementViewHolder achievementVH)
	{
		if (listener != null)
		{
			listener.onAchievementClick(achievementVH);
		}
	}

	/**
	 * Always returns true, which consumes the long click even when no listener is set.
	 */
	boolean dispatchAchievementLongClick(AchievementViewHolder achievementVH)
	{
		if (listener != null)
		{
			listener.onAchievementLongClick(achievementVH);
		}
		return true;
	}

	void dispatchLikeClick(AchievementViewHolder achievementVH)
	{
		if (listener != null)
		{
			listener.onLikeClick(achievementVH);
		}
	}

	/**
	 * The references are copied into the adapter's own list, so a later change to the caller's
	 * list doesn't affect it. Every row is then rebound.
	 */
	public void setItems(ArrayList<ListItem> items)
	{
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * No notify is sent, so only rows bound after this call reflect the new level.
	 */
	public void setUserLevel(int level)
	{
		this.userLevel = level;
	}

//******************************************************************************
	Listener listener;

	final ArrayList<ListItem> items = new ArrayList<>();
	DateFormatter timeFormatter;

	final Context context;
	final LayoutInflater inflater;

	final boolean iconsEnabled;
	final boolean colorsEnabled;
	final ContextUtils.DipConverter dpConverter;
	final int defaultColor;

	/**
	 * Starts at 0 until setUserLevel is called.
	 */
	int userLevel;

	/**
	 * Each listener is shared by every holder of its kind and finds its row through the view's
	 * tag.
	 */
	final View.OnClickListener sectionClickListener = view -> onSectionActionClick(view);
	final View.OnClickListener itemClickListener = view -> onAchievementClick(view);
	final View.OnLongClickListener itemLongClickListener = view -> onAchievementLongClick(view);
	final View.OnClickListener likeClickListener = view -> onLikeClick(view);
}
