/*
 * Builds a theme picker dialog: a table of twelve image buttons, one per theme from
 * Organizer.getColors, each showing the theme's normal and pressed drawables. One shared click
 * listener marks the tapped button with a check image and reports the button's index to the caller
 * together with a DisableAction. Running that action makes every button in the grid unclickable.
 * The dialog offers only a cancel button and can be dismissed by back or by touching outside.
 */
package app.ui.theme;

import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import java.util.ArrayList;

import theme.Colors;
import theme.ThemeColors;
import app.util2.ContextUtils;
import app.util2.ViewUtils;

public abstract class ThemeDialogs {

    public static AlertDialog createThemeDialog(
            final AppCompatActivity activity,
            final String title,
            final int selectedThemeIndex,
            final ThemeSelectListener listener) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(title);
        dialogBuilder.setNegativeButton(R.string.action_cancel, null);
        // The dialog is created first and its content view is attached at the end, once the table
        // is filled.
        final AlertDialog dialog = dialogBuilder.create();
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_theme, null);
        final TableLayout tableLayout = (TableLayout) dialogView.findViewById(R.id.dt_table_layout);
        // Collects every button so the DisableAction can reach all of them; the capacity of 24
        // only sizes the list.
        final ArrayList<ImageButton> buttonList = new ArrayList<>(24);
        final DisableAction disableAction = () -> disableButtons(buttonList);
        final ThemeButtonListener buttonListener = new ThemeButtonListener() {

            @Override
            public void onClick(final View view) {
                // The tag read here is the Integer index set when the button was built.
                final ImageButton button = (ImageButton) view;
                // The check mark moves before the caller is notified.
                select(button);
                if (button != null && listener != null)
                    listener.onThemeSelected(disableAction, (Integer) button.getTag());
            }
        };
        final float density = ContextUtils.getDensity(activity);
        // dp to pixels, truncated by the int cast. Example: density 2.0 gives 88, 72 and 8 pixels.
        final int buttonSize = (int) (44 * density);
        final int imageSize = (int) (36 * density);
        final int buttonMargin = (int) (4 * density);
        final TableLayout.LayoutParams rowParams =
                new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        buttonSize);
        rowParams.gravity = Gravity.CENTER;
        // Zero width with weight 1 makes the four cells of a row share its width equally.
        final TableRow.LayoutParams buttonParams =
                new TableRow.LayoutParams(
                        0,
                        buttonSize);
        buttonParams.weight = 1;
        buttonParams.setMargins(
                buttonMargin,
                buttonMargin,
                buttonMargin,
                buttonMargin);
        // One params object of each kind is shared by all rows, cells and images.
        final RelativeLayout.LayoutParams imageParams =
                new RelativeLayout.LayoutParams(imageSize, imageSize);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        final Colors themes = Organizer.getColors(activity);
        int themeIndex = 0;
        // 3 rows of up to 4 buttons, 12 themes in total
        for (int i = 0; i < 3; i++) {
            final TableRow tableRow = new TableRow(activity);
            tableRow.setLayoutParams(rowParams);
            tableLayout.addView(tableRow);
            // Both bounds end together after three full rows, since 3 × 4 = 12.
            for (int j = 0; j < 4 && themeIndex < 12; j++, themeIndex++) {
                final RelativeLayout relativeLayout = new RelativeLayout(activity);
                relativeLayout.setLayoutParams(buttonParams);
                tableRow.addView(relativeLayout);
                final ThemeColors theme = themes.getTheme(themeIndex);
                final StateListDrawable background = new StateListDrawable();
                // The pressed state must be added before the empty state set, because a
                // StateListDrawable uses the first matching entry and the empty set matches every
                // state.
                background.addState(
                        new int[] {android.R.attr.state_pressed},
                        ContextCompat.getDrawable(activity, theme.pressedDrawable));
                background.addState(
                        new int[] {},
                        ContextCompat.getDrawable(activity, theme.normalDrawable));
                final ImageButton imageButton = new ImageButton(activity);
                imageButton.setLayoutParams(imageParams);
                imageButton.setTag(themeIndex);
                imageButton.setOnClickListener(buttonListener);
                ViewUtils.applyBackground(imageButton, background);
                relativeLayout.addView(imageButton);
                buttonList.add(imageButton);
                // Preselects the current theme without calling the listener; an index outside 0 to
                // 11 leaves no button marked.
                if (themeIndex == selectedThemeIndex)
                    buttonListener.select(imageButton);
            }
        }
        dialog.setView(dialogView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public interface ThemeSelectListener {
        void onThemeSelected(DisableAction disableAction, int themeIndex);
    }

    public interface DisableAction {
        void run();
    }

    /**
     * Blocks further taps and focus on every listed button; nothing here re-enables them.
     */
    private static void disableButtons(final ArrayList<ImageButton> buttons) {
        for (final ImageButton button : buttons) {
            button.setClickable(false);
            button.setFocusable(false);
        }
    }

    /**
     * Tracks the single selected button. select clears the previous button's image, marks the new
     * one, does nothing if the same button is passed again, and clears the selection when given
     * null.
     */
    abstract static class ThemeButtonListener implements View.OnClickListener {

        protected ImageButton selectedButton;

        public void select(final ImageButton button) {
            if (button != selectedButton) {
                if (selectedButton != null)
                    selectedButton.setImageDrawable(null);
                selectedButton = button;
                if (button != null)
                    button.setImageResource(R.drawable.ma_select_white);
            }
        }
    }
}
