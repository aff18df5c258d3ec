/*
 * Edits a signed offset in minutes through a before/after radio choice and pickers for days, hours
 * and five-minute steps. The constructor splits the offset into fields, and this class's own
 * listener methods update those fields. getIntervalMinutes joins them back together.
 * onAttachedToWindow and onStart push the fields back into the pickers whenever the dialog is
 * shown.
 */
package app.ui.theme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import soltalio.organizer.R;

import app.util2.StringFormat;

public class NotifyIntervalDialog extends AlertDialog
            implements NumberPicker.OnValueChangeListener, View.OnClickListener {

	final NumberPicker dayPicker;
	final NumberPicker hourPicker;
	final NumberPicker minutePicker;
	final RadioButton beforeRadio;
	final RadioButton afterRadio;

	boolean before;
	int days;
	int hours;
	int minutes;

	/**
	 * @param context Parent.
	 * @param minutes previously selected minutes.
	 */
	public NotifyIntervalDialog(final Context context, final int minutes) {
	super(context);
		// Zero or negative counts as before; for example, -1565 gives before, 1 day, (1565 / 60) %
		// 24 = 2 hours and 1565 % 60 = 5 minutes.
		this.before = minutes <= 0;
		this.days = Math.abs(minutes) / 1440;
		this.hours = (Math.abs(minutes) / 60) % 24;
		this.minutes = Math.abs(minutes) % 60;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_notify_interval_picker, null);
		setView(view);

		// the minute picker steps in units of five minutes
		final NumberPicker.Formatter formatter2 = new NumberPicker.Formatter() {
			@Override
			public String format(final int value) {
				return StringFormat.format("%02d", value * 5);
			}
		};

		beforeRadio = view.findViewById(R.id.dnip_before_radio_button);
		beforeRadio.setOnClickListener(this);
		afterRadio = view.findViewById(R.id.dnip_after_radio_button);
		afterRadio.setOnClickListener(this);
		if (before) {
			beforeRadio.setChecked(true);
		} else {
			afterRadio.setChecked(true);
		}

		dayPicker = view.findViewById(R.id.dnip_day_number_picker);
		dayPicker.setMinValue(0);
		dayPicker.setMaxValue(99);
		dayPicker.setValue(this.days);
		dayPicker.setWrapSelectorWheel(false);
		// Blocking descendant focus keeps the picker's text field from taking focus, so the day
		// changes only by scrolling or tapping.
		dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		dayPicker.setOnValueChangedListener(this);

		hourPicker = view.findViewById(R.id.dnip_hour_number_picker);
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setValue(this.hours);
		hourPicker.setOnValueChangedListener(this);

		minutePicker = view.findViewById(R.id.dnip_minute_number_picker);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(11);
		// The picker holds minutes / 5, so 5 minutes is index 1; onValueChange multiplies back by
		// five.
		minutePicker.setValue(this.minutes / 5);
		minutePicker.setFormatter(formatter2);
		minutePicker.setOnValueChangedListener(this);
	}

	public int getIntervalMinutes() {
		// For example, 1 day, 2 hours and 5 minutes gives (24 + 2) * 60 + 5 = 1565, negated to
		// -1565 when before is set.
		int result = (days * 24 + hours) * 60 + minutes;
		return (before)?-result:result;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		dayPicker.setValue(this.days);
		hourPicker.setValue(this.hours);
		minutePicker.setValue(this.minutes / 5);
	}

	public void onClick(View v) {
		if (v == beforeRadio) {
			// The before flag changes only if the clicked radio ends up checked.
			if (!beforeRadio.isChecked()) {return;}
			before = true;
		} else if (v == afterRadio) {
			if (!afterRadio.isChecked()) {return;}
			before = false;
		}
	}

		@Override
		protected void onStart() {
			super.onStart();
			// Repeats the same refresh as onAttachedToWindow, so the pickers match the fields when
			// the dialog starts.
			dayPicker.setValue(this.days);
			hourPicker.setValue(this.hours);
			minutePicker.setValue(this.minutes / 5);
		}

		public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
			if (picker == dayPicker) {
				this.days = newVal;
			} else if (picker == hourPicker) {
				this.hours = newVal;
			} else if (picker == minutePicker) {
				this.minutes = newVal * 5;
			}
	}
}
