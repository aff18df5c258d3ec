/*
 * Builds an AlertDialog that holds a grid of color swatches from ColorUtils.palette(), with a
 * cancel button that calls the listener's onCancel. Each swatch is a Button tagged with its
 * palette index, and all swatches share one ColorSwatchListener. A tap moves the check mark to
 * that swatch, reports the chosen color (or null for index 0) to the ColorPickedListener, and
 * dismisses the dialog. The swatch that matches colorSelect is checked while the grid is built, so
 * the current choice shows when the dialog opens.
 */
package app.ui.theme;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import soltalio.organizer.R;

import app.log.ErrorLogger;
import app.util2.ColorUtils;
import app.util2.ContextUtils;
import app.util2.ViewUtils;

public abstract class ColorPickerDialog {

	public static AlertDialog createDialog(final AppCompatActivity context, final String title, final Integer colorSelect, final ColorPickedListener listener) {
		int[] colors = ColorUtils.palette();

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);

		// 取消按钮
		builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onCancel();
				}
			}
		});

		// The dialog is created before the swatches so the click listener can capture it and
		// dismiss it after a pick.
		final AlertDialog dialog = builder.create();

		// 调色板界面
		View palette = context.getLayoutInflater().inflate(R.layout.dialog_color, null);
		TableLayout table = (TableLayout) palette.findViewById(R.id.dc_table_layout);

		// 当前选中的按钮
		final int[] colorsCopy = colors;
		final ColorPickedListener pickedListener = listener;
		ColorSwatchListener selectListener = new ColorSwatchListener() {

			public void onClick(View v) {
				final Button swatch = (Button) v;
				select(swatch);

				if (swatch != null) {
					Integer newColor;
					// The tag is the palette index set when the button was built; index 0 is the
					// no-color swatch and maps to null rather than to colors[0].
					final int csTag = (Integer) swatch.getTag();
					if (csTag == 0) {
						newColor = null;
					} else {
						ErrorLogger.logEvent(94,csTag);
						newColor = colorsCopy[csTag];
					}

					if (pickedListener != null) {
						pickedListener.onColorPicked(newColor);
					}
				}
				dialog.dismiss();
			}
		};

		float density = ContextUtils.getDensity(context);
		// Margins and row height are given in dp and converted to pixels; at density 2.0, 3 dp
		// becomes a 6 px margin and rows are 100 px tall.
		int margin = (int) (3 * density);

		// 调色板笔刷
		TableLayout.LayoutParams layoutParamsTable = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, (int) (50 * density));
		layoutParamsTable.gravity = Gravity.CENTER;

		// border padding
		TableRow.LayoutParams colorItemParam = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
		colorItemParam.weight = 1f;
		colorItemParam.setMargins(margin, margin, margin, margin);

		// 当前rowindex
		int rowIndex = 0;
		int currentRowSum = 0;
		// The first row holds 3 swatches and every later row holds 5; with 18 colors, (18 - 3) / 5
		// + 1 gives 4 rows of 3 + 5 + 5 + 5 = 18 swatches.
		int totalRow = (colors.length - 3) / 5 + 1;

		for (int i = 0; i < totalRow; i++) { // total row
			// 每条line的色块总数
			int rowChildCount;
			rowChildCount = (rowIndex == 0) ? 3 : 5;

			TableRow tableRow = new TableRow(context);
			tableRow.setLayoutParams(layoutParamsTable);
			table.addView(tableRow);

			// 本条line的button集合
			for (int j = 0; j < rowChildCount; j++) {

				// currentRowSum counts the swatches in earlier rows, so indexes run on across rows
				// and the second row holds 3 to 7.
				int buttonIndex = currentRowSum + j;

				Button viewButton = new Button(context);
				viewButton.setLayoutParams(colorItemParam);
				viewButton.setTag(buttonIndex);
				viewButton.setOnClickListener(selectListener);
				tableRow.addView(viewButton);

				// Set button colour
				final int color = colors[buttonIndex];
				final StateListDrawable backgroundSelector = new StateListDrawable();

				// The pressed shade keeps the alpha and scales each channel to 60 percent, so a
				// channel of 200 becomes 120.
				int touched = Color.argb(Color.alpha(color), Math.round(Color.red(color) * 0.6f), Math.round(Color.green(color) * 0.6f), Math.round(Color.blue(color) * 0.6f));

				backgroundSelector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(touched));
				// The empty state set matches any state, so it is added after the pressed state,
				// which would otherwise never be reached.
				backgroundSelector.addState(new int[]{}, new ColorDrawable(color));

				if (buttonIndex != 0) {
					ViewUtils.applyBackground(viewButton, backgroundSelector);
				} else {
					// Swatch 0 draws the opaque drawable instead of its palette color, which marks
					// it as the no-color choice.
					viewButton.setBackgroundResource(R.drawable.opaque);
				}
				// Fire listener to draw a check on currently selected color
				if ((buttonIndex == 0 && colorSelect == null) || (buttonIndex > 0 && colorSelect != null && colorSelect==color)) {
					selectListener.select(viewButton);
				}
			}

			// 递增
			rowIndex++;
			currentRowSum += rowChildCount;
		}

		dialog.setView(palette);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	public interface ColorPickedListener {
		// value is null if none
		void onColorPicked(final Integer colorIndex);
		void onCancel();
	}

	abstract static class ColorSwatchListener implements View.OnClickListener {
		// Show selected color
		protected Button selectedButton;

		/**
		 * Clears the right-hand check drawable from the previous button and sets it on the new
		 * one; selecting the same button again does nothing.
		 */
		public void select(Button button) {
			if (button != selectedButton) {
				if (selectedButton != null) {
					selectedButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				selectedButton = button;
				selectedButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ma_select, 0);
			}
		}
	}
}
