/*
 * Shows three NumberPickers for hours, minutes and seconds inside an AlertDialog, seeded from the
 * constructor arguments. Each picker's change listener writes its value straight into the matching
 * field. The getters therefore return the user's latest choice, or the starting values if nothing
 * was changed.
 */
package app.ui.theme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import soltalio.organizer.R;

import app.util2.StringFormat;

public class DurationDialog extends AlertDialog {

	/**
	 * Pads to two digits, so 5 shows as "05"; the minute and second pickers share it.
	 */
	final NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
		@Override
		public String format(final int value) {
			return StringFormat.format("%02d", value);
		}
	};

	NumberPicker hoursPicker;
	NumberPicker minutesPicker;
	NumberPicker secondsPicker;

	int seconds;
	int minutes;
	int hours;

	/**
	 * @param context Parent.
	 * @param seconds previously selected seconds.
	 */
	public DurationDialog(final Context context, final int hours, final int minutes, final int seconds) {
		super(context);
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_duration_picker, null);
		setView(view);

		hoursPicker = view.findViewById(R.id.dpp_hour_number_picker);
		// Hours range from 0 to 99999 and do not wrap, so scrolling below 0 stops rather than
		// jumping to 99999.
		hoursPicker.setMinValue(0);
		hoursPicker.setMaxValue(99999);
		hoursPicker.setValue(this.hours);
		hoursPicker.setWrapSelectorWheel(false);
		hoursPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				DurationDialog.this.hours = newVal;
			}
		});

		minutesPicker = view.findViewById(R.id.dpp_minute_number_picker);
		minutesPicker.setMinValue(0);
		// Minutes and seconds both cover 0 to 59 and are shown zero-padded by the shared
		// formatter.
		minutesPicker.setMaxValue(59);
		minutesPicker.setValue(this.minutes);
		minutesPicker.setFormatter(formatter);
		minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				DurationDialog.this.minutes = newVal;
			}
		});

		secondsPicker = view.findViewById(R.id.dpp_second_number_picker);
		secondsPicker.setMinValue(0);
		secondsPicker.setMaxValue(59);
		secondsPicker.setValue(this.seconds);
		secondsPicker.setFormatter(formatter);
		secondsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				DurationDialog.this.seconds = newVal;
			}
		});
	}

	/**
	 * The getters only read the fields, so they can be called after the dialog is dismissed.
	 */
	public int getHours() {
		return this.hours;
	}

	public int getMinutes() {
		return this.minutes;
	}

	public int getSeconds() {
		return this.seconds;
	}
}
